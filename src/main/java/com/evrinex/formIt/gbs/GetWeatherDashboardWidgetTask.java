/*
 * Fetches the weather dashboard description from a signed URL and extracts what the widget charts
 * need. doInBackground stores the renderer URL in GraphListAdapter.renderUrl and keeps the widget
 * array of the first dashboard. onPostExecute then turns that array, on the UI thread, into the
 * shared GetWeatherHandler.renderIds and renderVersions lists.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.adapter.GraphListAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetWeatherDashboardWidgetTask extends AsyncTask<String, String, String>{

   
   String widgetRendererUrl;
   JSONArray dashboardWidgets;
   String url;
   private static final String TAG = "GetWeatherDashboardWidgetTask";
	
   public GetWeatherDashboardWidgetTask(String url) {
      this.url = url;
   }
   
   @Override
   protected String doInBackground(String... params) {
      JSONObject jsonObj = null;
      GetWeatherHandler stationsHandler = new GetWeatherHandler();
      String Response = stationsHandler.makeServiceCall(url, GetWeatherHandler.GET);
      // A failed call leaves the dashboard unset, and onPostExecute shows the toast.
      if (Response == null) {
         return null;
      }
      
     
      // The expected shape is {"renderer":{"url":..},"dashboards":[{"dashboardWidgets":[..]},..]};
      // the renderer URL is published before the dashboards are read, so a later parse error still
      // keeps it.
      try {
         jsonObj = new JSONObject(Response);
         JSONObject urlobj = (JSONObject) jsonObj.get("renderer");
         widgetRendererUrl = urlobj.get("url").toString();
         GraphListAdapter.renderUrl = widgetRendererUrl;
         JSONArray contacts = jsonObj.getJSONArray("dashboards");	
         // Only the first dashboard is used; an empty dashboards array throws here and leaves
         // dashboardWidgets null.
         jsonObj = (JSONObject) contacts.get(0);
         dashboardWidgets = jsonObj.getJSONArray("dashboardWidgets");
         
         
      } catch (JSONException e) {
         Log.e(TAG, e.getMessage());
      }
      return null;
   }
   
      @Override
   protected void onPostExecute(String oauth_token) {
      super.onPostExecute(oauth_token);
      // Fresh lists are assigned before parsing, so a failure leaves them empty or partly filled
      // rather than holding the previous run's values.
      GetWeatherHandler.renderIds = new ArrayList<String>();
      GetWeatherHandler.renderVersions = new ArrayList<String>();
      try {
         Log.e(TAG, "dashboardWidgets length : " + dashboardWidgets.length());
         for (int i = 0; i < dashboardWidgets.length() ;i++ ){
            Log.e(TAG,"" + dashboardWidgets.length());			
            JSONObject widget = dashboardWidgets.getJSONObject(i);				
            // Each entry is read as {"widget":{"key":{"id":..,"version":..}}}; id and version are
            // added in the same pass, so equal indexes describe one widget.
            JSONObject sizeid_objects = (JSONObject) widget.get("widget");
            JSONObject sizeObjects = (JSONObject) sizeid_objects.get("key");
         
            String widgetId = sizeObjects.get("id").toString();			
            GetWeatherHandler.renderIds.add(widgetId);			
            String widgetVersion = sizeObjects.get("version").toString();
            GetWeatherHandler.renderVersions.add(widgetVersion);			
         }
      } catch (Exception e) {
         // Missing keys or wrong types stop the loop at that widget and also end up here.
         Toast.makeText(MapActivity.mapActivity, "No weather data found, please try again later", Toast.LENGTH_SHORT).show();
      }
   }
   
}
