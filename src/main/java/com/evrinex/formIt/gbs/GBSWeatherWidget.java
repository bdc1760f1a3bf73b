/*
 * Requests chart data for one weather station's dashboard widgets. The constructor stores the
 * station id in a static field, along with the widget ids and versions joined into comma-separated
 * strings. getWidgetForStationId then runs a task that loads the stored token pair, adds the three
 * values to a shared parameter map, signs the widget URL with them and starts GetWidgetChartTask.
 * Since all state is static, the most recently constructed instance decides what a pending task
 * sends.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Config;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GBSWeatherWidget {

   static Map<String, String> parameters = new HashMap<String, String>();
   static String oauthToken = null;
   static String secretToken = null;
   static String stationId = null;
   static String renderVersionString = null;
   static String renderIdString = null;
   static OAuthTokenStorage.TokenInfo tokenInfo = null;
   
   /**
    * Both lists must be non-null, since toArray is called on each.
    */
   public GBSWeatherWidget(String station, ArrayList<String> renderVersions, ArrayList<String> renderIDs){		
      stationId = station;
      renderVersionString = convertToCommaDelimited (renderVersions.toArray(new String [renderVersions.size()]));		
      renderIdString = convertToCommaDelimited (renderIDs.toArray(new String [renderIDs.size()]));
   }		
   
   /**
    * Example: {"12","3","7"} becomes "12,3,7"; a single element comes back without a comma, and a
    * null or empty array gives "".
    */
   public static String convertToCommaDelimited(String[] list)  
{    
    String [] renderers = list;
     StringBuffer ret = new StringBuffer(""); 
     for (int i = 0; renderers != null && i < renderers.length; i++) 
     { 
         ret.append(renderers[i]); 
         if (i < renderers.length - 1) 
         { 
             ret.append(','); 
         } 
     } 
     return ret.toString(); 
}
   
   public void getWidgetForStationId() {
      GetOauthAccess4Widget getWidgetUrlOauthToken = new GetOauthAccess4Widget();
      getWidgetUrlOauthToken.execute();
      
   }
         
   static class GetOauthAccess4Widget extends AsyncTask<Boolean, Void, String> {
   
      @Override
      protected String doInBackground(Boolean... params) {
         
         tokenInfo = OAuthTokenStorage.getTokenInfo();
         String localOauthtoken = null;
         String localSecrettoken = null;
         // With no stored token, no widget request is started.
         if (tokenInfo == null) {
            return null;
         }
         
         localOauthtoken = tokenInfo.token;
         localSecrettoken = tokenInfo.secret;
         
         oauthToken = localOauthtoken;
         secretToken = localSecrettoken;
      
         return oauthToken;
      }
      
   
      @Override
      protected void onPostExecute(String oauth_token) {
         super.onPostExecute(oauth_token);
         // A null result means no token info was stored, so neither the progress dialog nor a
         // request is started.
         if (oauth_token == null) {
            return;
         }
         
         // The map is static and reused, so these puts overwrite the previous call's values under
         // the same keys.
         parameters.put("stationId", stationId);			
      
         parameters.put("widgetsToRenderIds", renderIdString);			
      
         parameters.put("widgetsToRenderVersions", renderVersionString);
            
         try {
            String url = OxygenUtils.getOAuthSignature4WidgetURL(Config.WEATHER_WIDGET_URL, parameters, oauthToken, secretToken);
            // The progress dialog is shown only after signing succeeds; a GeneralSecurityException
            // skips both the dialog and the request.
            MapActivity.progressDialog.show();
            GetWidgetChartTask weatherWidgetforDashboard = new GetWidgetChartTask();
            weatherWidgetforDashboard.execute(url);

         } catch (GeneralSecurityException e) {
            e.printStackTrace();
         }
       
       }
   } 
   
}
