package com.evrinex.formIt.gbs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class is used to make a service call to get the JSON result for weather stations or weather data.
 * This class is also used to fetch the weather dashboard renderer url.
 * */
public class GetWeatherHandler {
   /**
    * These are static and shared across all callers.
    */
   public static String selectedStationId;
   public static ArrayList<String> renderIds;
   public static ArrayList<String> renderVersions;
   static String response = null;
   public final static int GET = 1;
   public final static int POST = 2;

   /**
    * Returns the body with every line, including the last, ending in "\n". On any failure it
    * returns null instead of throwing. Only https URLs work, because the cast fails for http,
    * which is caught.
    */
   @SuppressWarnings("resource")
   public String makeServiceCall(/*@formatter:off*/
         String url, 
         int method/*@formatter:on*/) {		
		
      HttpsURLConnection httpConnection = null;
      String response = null;
      try {
         // Supports GET and POST requests
         URL urlObject = new URL(url);
         httpConnection = (HttpsURLConnection) urlObject.openConnection();

         // A method value other than GET or POST leaves the connection's default method.
         if (method == POST) {
            httpConnection.setRequestMethod("POST");				
         } else if (method == GET) {
            httpConnection.setRequestMethod("GET");
         }                
         httpConnection.connect();
         BufferedReader br = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
         StringBuilder sb = new StringBuilder();
         String line;
         while ((line = br.readLine()) != null) {
            sb.append(line).append("\n");
         }
         response = sb.toString();

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // The connection is disconnected on both success and failure.
         if (httpConnection != null) {
            httpConnection.disconnect();
         }
      }
      return response;
   }
}
