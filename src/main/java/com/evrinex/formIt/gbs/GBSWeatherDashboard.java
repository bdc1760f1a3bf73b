/*
 * Reads the stored OAuth token and secret off the UI thread, then, back on the UI thread, signs
 * the configured weather dashboard URL with them and hands the URL to
 * GetWeatherDashboardWidgetTask. getWeatherDashboardRendererUrl only starts this chain. The nested
 * task keeps the token pair in static fields between its two phases, so each run overwrites the
 * values left by the previous one.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;

import com.evrinex.formIt.oxygen.OxygenUtils;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.util.Config;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public class GBSWeatherDashboard {

   public void getWeatherDashboardRendererUrl() {
      GetOauthAccess4Dashboard getDashboardUrlOauthToken = new GetOauthAccess4Dashboard();
      getDashboardUrlOauthToken.execute();
      
   }   
   
   static class GetOauthAccess4Dashboard extends AsyncTask<Boolean, Void, String> {
      static OAuthTokenStorage.TokenInfo tokenInfo = null;
      static String oauthToken = null;
      static String secretToken = null;
      static Map<String, String> parameters = new HashMap<String, String>();
   
      @Override
      protected String doInBackground(Boolean... params) {
         // get the oauth and secret token from the stored token info
          String token = null;
      
         // Stored token info is read afresh on every run; when none is stored the task returns
         // null and onPostExecute starts no request.
         tokenInfo = OAuthTokenStorage.getTokenInfo();
         String localOauthtoken = null;
         String localSecrettoken = null;
              
         if (tokenInfo != null) {
            localOauthtoken = tokenInfo.token;
            localSecrettoken = tokenInfo.secret;
            oauthToken = localOauthtoken;
            secretToken = localSecrettoken;
            token = oauthToken; 
         }
         
         return token;
      }
      
      @Override
      protected void onPostExecute(String oauth_token) {
         super.onPostExecute(oauth_token);
         
   
         try {
         // A non-null argument means doInBackground found token info, so the static oauthToken and
         // secretToken were set in this same run.
         if (oauth_token != null) {
               
         parameters.put("oauth_token", oauthToken);
            
         // A GeneralSecurityException from signing is only printed, and no dashboard request is
         // started.
         String url = OxygenUtils.getOAuthSignature4URL(Config.WEATHER_DASHBOARD_URL, oauthToken, secretToken);
            
         GetWeatherDashboardWidgetTask weatherDashboardWidget = new GetWeatherDashboardWidgetTask(url);
         weatherDashboardWidget.execute();
               
         }
         } catch (GeneralSecurityException e) {
            e.printStackTrace();
            
         }
       
       }
   } 
}
