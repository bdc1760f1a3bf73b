/*
 * Downloads the widget chart JSON from the URL passed to execute and, on the UI thread, posts its
 * text as a String event on the shared bus.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;

import com.evrinex.formIt.util.BusProvider;

import org.json.JSONObject;

public class GetWidgetChartTask extends AsyncTask<String, Void, String>{
   
   private JSONObject chartObjects;

   @Override
   protected String doInBackground(String... params) {
      GetWeatherHandler stationsHandler = new GetWeatherHandler();
      String Response = stationsHandler.makeServiceCall(params[0], GetWeatherHandler.GET);
      
      try{
         // A failed call or an unparseable body leaves chartObjects null, so no event is posted.
         chartObjects = new JSONObject(Response);
      }
      catch(Exception e){}
      return null;
   }
   
   @Override
   protected void onPostExecute(String result) {
	   super.onPostExecute(result);
	   
	   // create a new event that contains the JSON for all of the charts over different timeframes
	   if (chartObjects != null) {
	      BusProvider.getInstance().post(chartObjects.toString());
	   }
	}
}
