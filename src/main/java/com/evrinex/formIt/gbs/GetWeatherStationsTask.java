/*
 * Fetches the stations near the requested position and draws them on the shared map.
 * doInBackground parses the JSON array into stationList as string maps, off the UI thread.
 * onPostExecute clears the map, adds one pin per station plus a marker at GBSWeatherMain's
 * position, zooms there, and then starts GBSWeatherDashboard, so the dashboard request always
 * follows a stations request.
 */
package com.evrinex.formIt.gbs;

import android.os.AsyncTask;
import android.util.Log;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is an AsyncTask GET call for getting the list of weather stations for a given latitude and longitude
 * */
public class GetWeatherStationsTask extends AsyncTask<String, String, String> {
   
   ArrayList<HashMap<String,String>> stationList;
    private static final String STATION_ID = "stationId";
    private static final String STATION_TYPE = "stationType";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
	
    String url;
    Marker marker;
    String latitude, longitude;
    String stationId;
    String stationType;
	
    public GetWeatherStationsTask(String url){
        this.url = url;
    }
	
    @Override
    protected String doInBackground(String... params) {
        
    GetWeatherHandler stationsHandler = new GetWeatherHandler();
        String jsonStr = stationsHandler.makeServiceCall(url, GetWeatherHandler.GET); 

        // Created before the null check, so a failed call yields an empty list rather than null
        // for onPostExecute.
        stationList = new ArrayList<HashMap<String,String>>();
           
        if(jsonStr != null){
            try {
                // The body must be a top-level JSON array of objects, each with an integer
                // stationId, numeric latitude and longitude, and a stationType; a bad entry ends
                // parsing there, keeping the stations added before it.
                JSONArray jsonObj = new JSONArray(jsonStr);
                for (int i = 0; i < jsonObj.length(); i++) {
                    JSONObject c = jsonObj.getJSONObject(i);
                    int stationId = c.getInt(STATION_ID);
                    double latitude = c.getDouble(LATITUDE);
                    double longitude = c.getDouble(LONGITUDE);
                    String stationType= c.getString(STATION_TYPE);
                    String strStationId = String.valueOf(stationId);
                    // Coordinates are kept as strings via String.valueOf and parsed back with
                    // Double.parseDouble when the pins are drawn.
                    String strlatitude = String.valueOf(latitude);
                    String strlongitude = String.valueOf(longitude);
                    
                    HashMap<String, String> station = new HashMap<String, String>();
                    station.put("stationId", strStationId);
                    station.put("latitude", strlatitude);
                    station.put("longitude", strlongitude);
                    station.put("stationType", stationType);
                    
                    stationList.add(station);
                }
            
            } catch (JSONException e) {
                    e.printStackTrace();
            }
        } else {
             Log.e("ServiceHandler", "Couldn't get any data from the url");
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Clearing first removes the pins of any earlier search and the marker GBSWeatherMain may
        // have placed at the camera target; that position is marked again below.
        MapActivity.googleMap.clear();
        for (int i = 0; i <= stationList.size() - 1; i++ ) {
            stationId = stationList.get(i).get("stationId");
            latitude = stationList.get(i).get("latitude");
            longitude = stationList.get(i).get("longitude");
            stationType = stationList.get(i).get("stationType");  
                	
            marker = MapActivity.googleMap.addMarker(new MarkerOptions().position(new LatLng(Double
                  .parseDouble(latitude), Double.parseDouble(longitude))));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.weather_station_pin));
            // The station id is carried on the marker as its snippet, the only per-marker link
            // back to stationList.
            marker.setSnippet(stationId);
            marker.setVisible(true);
        }

        MapActivity.googleMap.addMarker(new MarkerOptions().position(new LatLng(
              GBSWeatherMain.latitude, GBSWeatherMain.longitude)));

        // Zoom level 11 centers the camera on the searched position rather than on any station,
        // and this happens even when no stations were found.
        MapActivity.googleMap
            .animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GBSWeatherMain.latitude,
                  GBSWeatherMain.longitude), 11));
        // Once we have the weather stations data then we make a call to get the weather dashboard for the page.		
        GBSWeatherDashboard gbsWeatherDashboard = new GBSWeatherDashboard();
        // The dashboard request starts after every stations result, even an empty or failed one.
        gbsWeatherDashboard.getWeatherDashboardRendererUrl();

    }
}
