/*
 * Looks up weather stations around a position and puts them on the shared map. The constructor
 * stores the position in static fields and reads the stored token info once. showWeatherStations
 * then runs GetoauthAccess, which copies the token pair into static fields, builds and signs the
 * stations URL, and starts GetWeatherStationsTask. Because position and tokens are static,
 * creating a new instance changes what any pending task will use.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;
import android.view.View;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Config;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/*This class is for fetching the list of weather stations for given latitude and 
 * longitude.*/
public class GBSWeatherMain {
   
   public static double latitude;
   public static double longitude;
   static String oauthToken = null;
   static String secretToken = null;
   public static OAuthTokenStorage.TokenInfo tokenInfo = null;
   static Map<String, String> parameters = new HashMap<String, String>();
   static String customSecretToken = null;
   
   /**
    * 91 and 181 lie just outside the valid latitude and longitude ranges, so this pair marks "no
    * position given" without colliding with a real point.
    */
   private static boolean isDefaultLocation(double lat, double lon){
      boolean val = false;
      if(lat == 91.0 && lon == 181.0){
         val = true;
      }
      return val;
   }
   
   public GBSWeatherMain(double latitude, double longitude) {
   
      GBSWeatherMain.latitude = latitude;
      GBSWeatherMain.longitude = longitude;
      
      // Token info is read only here, not in the task, so a token stored after construction is not
      // seen by this instance's request.
      tokenInfo = OAuthTokenStorage.getTokenInfo();
   }
   
   public void showWeatherStations() {
         
      GetoauthAccess getoauth = new GetoauthAccess();
      getoauth.execute();
      
   }
   
   static class GetoauthAccess extends AsyncTask<Boolean, Void, String> {
      private static final int NUM_WEATHER_STATIONS = 8;
   
      @Override
      protected String doInBackground(Boolean... params) {
         // get the secret and oauth_token from the stored token info
         if (tokenInfo != null) {
            String localOauthtoken = tokenInfo.token;
            String localSecrettoken = tokenInfo.secret;
            oauthToken = localOauthtoken;
            secretToken = localSecrettoken;
         }
                   
         // Returns the static oauthToken, which without token info still holds whatever an earlier
         // run stored, or null.
         return oauthToken;
      }
      
      @Override
      protected void onPostExecute(String oauth_token) {
         super.onPostExecute(oauth_token);
         //build new URL with all the parameters and signature
         try {            
            parameters.put("oauth_token", oauthToken);
                        
            // Joins the consumer secret and the token secret with '&', the shape of an OAuth 1.0
            // signing key; the signing call below takes the token pair directly.
            customSecretToken = Config.OXYGEN_CONSUMER_SECRET + "&" + secretToken;
            
            // If latitude and longitude is default then we use the current
            // camera location coordinates.
            if (isDefaultLocation(latitude, longitude)) {
               // Replacing the default pair with the camera target also updates the static fields,
               // so GetWeatherStationsTask later centers on this point.
               LatLng latLng = MapActivity.googleMap.getCameraPosition().target;
               latitude = latLng.latitude;
               longitude = latLng.longitude;
               MapActivity.googleMap.addMarker(new MarkerOptions().position(latLng));
            }
            
            // Example: with latitude 45.5 and longitude -122.6 the URL ends in 45.5/-122.6/8/json,
            // with NUM_WEATHER_STATIONS as the count segment.
            String url = Config.WEATHER_STATIONS_URL + latitude + "/" + longitude + "/" + NUM_WEATHER_STATIONS + "/json";
            if (tokenInfo != null) {
            	MapActivity.loginAlert.setVisibility(View.GONE);

            	String endPointURIofRequest = OxygenUtils.getOAuthSignature4URL(url, oauthToken, secretToken);
            	GetWeatherStationsTask weatherStationTask = new GetWeatherStationsTask(endPointURIofRequest);
            	weatherStationTask.execute();
            } else {
            	MapActivity.loginAlert.setVisibility(View.VISIBLE);
            	// Clearing the map also removes any marker added for the default location above.
            	MapActivity.googleMap.clear();
               
            }
         } catch (GeneralSecurityException e) {
            // A signing failure shows the login alert just like a missing token, but leaves the
            // map as it is.
            MapActivity.loginAlert.setVisibility(View.VISIBLE);
            e.printStackTrace();
         }
       
       }
   } 
}
