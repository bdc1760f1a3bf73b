/*
 * Downloads weather data for one position under a blocking progress dialog, saves the response
 * body as a private app file named from the rounded coordinates, and reports success to an
 * optional callback. The dialog is created in onPreExecute and dismissed in onPostExecute, both on
 * the UI thread, with the download and the file write in between.
 */
package com.evrinex.formIt.gbs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evrinex.formIt.R;

import java.io.FileOutputStream;
import java.util.Locale;

public class WDAsyncTask extends AsyncTask<String, String, String> {
   final GetWeatherHandler stationsHandler = new GetWeatherHandler();
   public interface WDAsyncTaskRunnable {
      void run(boolean successfulDownload);
   }
   
   private AlertDialog runningDialog;
   Activity context;
   double mLatitude;
   double mLongitude;
   boolean successfulDownload = false;
   WDAsyncTaskRunnable onPostExecuteRunnable;
   
   public static String GetWeatherFileNameForLatitudeAndLongitude(double latitude, double longitude) {
      // Locale.US keeps '.' as the decimal separator. For example, latitude 47.6062 and longitude
      // -122.3321 give WD_Lon_-122.33_Lat_47.61.json, so positions that round alike share one
      // file.
      String fileName = String.format(Locale.US, "WD_Lon_%.2f_Lat_%.2f.json", longitude, latitude);
      return fileName;
   }
   
   public WDAsyncTask(Activity context, double latitude, double longitude, WDAsyncTaskRunnable onPostExecuteRunnable) {
      this.context = context;
      this.mLatitude = latitude;
      this.mLongitude = longitude;
      this.onPostExecuteRunnable = onPostExecuteRunnable;
   }

   @Override
   protected void onPreExecute() {
      super.onPreExecute();
      // The dialog is indeterminate and cannot be cancelled.
      this.runningDialog = ProgressDialog.show(context, context.getResources().getString(
            R.string.downloading_weather_data_title), context.getResources().getString(
            R.string.downloading_weather_data_message), true, false);
      this.runningDialog.show();
   }

   @Override
   protected String doInBackground(String... urls) {
      String responseString = null;
      if (urls != null) {
         // Only the first URL is used. A null response makes getBytes throw, so successfulDownload
         // stays false and null is passed on.
         responseString = stationsHandler.makeServiceCall(urls[0], GetWeatherHandler.GET);
         try {
            String fileName = GetWeatherFileNameForLatitudeAndLongitude(mLatitude, mLongitude);
            try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
               fileOutputStream.write(responseString.getBytes());
            }

            successfulDownload = true;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      return responseString;
   }

   @Override
   protected void onPostExecute(String result) {
      super.onPostExecute(result);
      runningDialog.dismiss();
      runningDialog = null;
      if (onPostExecuteRunnable != null) {
         // The callback gets true only when the file write finished without an exception.
         onPostExecuteRunnable.run(successfulDownload);
      }
   }
}
