/*
 * Lets the user pick a location on a Google map, search places by text with autocomplete and
 * geocoding, and view weather stations and chart widgets around the chosen spot. onCreate wires up
 * the map fragment, search box, marker and my-location listeners. The starting position comes from
 * coordinates saved in preferences or, if none are saved, from a single network location fix.
 * String messages posted on the event bus while the screen is resumed are parsed as chart JSON in
 * receivedChartData and shown as WebView rows plus a WeatherDialog. On exit the chosen LatLng goes
 * back to the caller, or satellite image data and a reverse-geocoded address are forwarded from
 * SatelliteImageImportActivity.
 */
package com.evrinex.formIt;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.gbs.GBSWeatherMain;
import com.evrinex.formIt.gbs.GBSWeatherWidget;
import com.evrinex.formIt.gbs.GetWeatherHandler;
import com.evrinex.formIt.ui.MapFragment;
import com.evrinex.formIt.ui.dialog.LoginDialog;
import com.evrinex.formIt.ui.dialog.TransparentProgressDialog;
import com.evrinex.formIt.ui.dialog.WeatherDialog;
import com.evrinex.formIt.ui.panel.material_palette.edit.CustomSwitch;
import com.evrinex.formIt.util.BusProvider;
import com.evrinex.formIt.util.ConnectivityHelper;
import com.evrinex.formIt.util.Logger;
import com.evrinex.formIt.util.ParcelableImageLayerData;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own item-click listener for the search suggestions, drawer listener for the chart
 * view and LocationListener for the one-shot network fix requested in onCreate.
 */
public class MapActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
ChartPropertiesView.ChartDrawerOpenListener , LocationListener {
   
    /**
     * Request code for SatelliteImageImportActivity; onActivityResult only handles results
     * carrying this code.
     */
    private static final int REQUEST_CODE_SATELLITE_IMAGE_DATA = 0;

    /**
     * Intent extra keys shared with callers: the selected LatLng travels both in and out under the
     * first key, and the other two are only put on the result intent after a satellite import.
     */
    public static String PARAM_SELECTED_LOCATION = "PARAM_SELECTED_LOCATION";
    public static String PARAM_SATELLITE_IMAGE_DATA = "PARAM_SATELLITE_IMAGE_DATA";
    public static String PARAM_SELECTED_ADDRESS = "PARAM_SELECTED_ADDRESS";
    
    private static final String TAG = "MapActivity";
    private MapFragment m_mapView;
    private double m_latitude, m_longitude;
    private List<Address> m_address = null;
    CustomSwitch mMapViewSwitch;
    protected ChartPropertiesView chartsView;
    /**
     * Read by the touch handler on chart rows; it is set true when a touch opens a new
     * WeatherDialog, and the pager is only switched when it is false.
     */
    public static boolean fromTouch = false;
    LinearLayout webChartContainer;
    Marker mMarker;
    private String searchString;
    public static LinearLayout loginAlert;
    /**
     * Dismissed once chart data has been rendered in receivedChartData.
     */
    public static TransparentProgressDialog progressDialog;
    public static Activity mapActivity;
    
    /**
     * Holds the raw "data" JSON string of every widget from the latest chart message, in the same
     * order as the rows in webChartContainer.
     */
    public static ArrayList<String> widgetData;
    SharedPreferences pref;
    private LayoutInflater layoutInflater;
    public static GoogleMap googleMap;
    private LocationManager mLocationManager;
    private WeatherDialog weatherDialog;
    Timer mTimer;
    
    public static boolean activityVisible = false;
    /**
     * Index of the chart row touched last, taken from viewMap in the row's touch handler.
     */
    public static int viewPos;
    
    private static final String LOG_TAG = "ExampleApp";

    private static final String PLACES_API_BASE = System.getProperty("formit.places.url", "https://maps.googleapis.com") + "/maps/api/place";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";

    private static final String API_KEY = "YOUR_PLACES_API_KEY";
    
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Only shows the chosen suggestion as a toast; a search starts from the editor action, not
        // from picking a suggestion.
        String str = (String) adapterView.getItemAtPosition(position);
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Blocks on network I/O, so it is only called from Filter.performFiltering, which Android runs
     * on a worker thread. Returns null when the URL is malformed or the request fails. A JSON
     * error before the list is created also gives null, while one partway through the loop returns
     * the descriptions read so far.
     */
    private ArrayList<String> autocomplete(String input) {
        ArrayList<String> resultList = null;
 
        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
            // Builds base + "/autocomplete/json?sensor=false&key=…&input=…"; URLEncoder turns the
            // input "new york" into "new+york".
            StringBuilder sb = new StringBuilder(PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON);
            sb.append("?sensor=false&key=" + API_KEY);
            sb.append("&input=" + URLEncoder.encode(input, "utf8"));
 
            URL url = new URL(sb.toString());
            conn = (HttpURLConnection) url.openConnection();
            // The whole response body is read into jsonResults before parsing; the connection is
            // closed in finally on both success and failure.
            InputStreamReader in = new InputStreamReader(conn.getInputStream());
 
            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error processing Places API URL", e);
            return resultList;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error connecting to Places API", e);
            return resultList;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
 
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            // Only the "description" field of each entry in "predictions" is kept, so every
            // suggestion is a plain display string.
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
 
            // Extract the Place descriptions from the results
            resultList = new ArrayList<String>(predsJsonArray.length());
            for (int i = 0; i < predsJsonArray.length(); i++) {
                resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Cannot process JSON results", e);
        }
 
        return resultList;
    }
    
    /**
     * Suggestion list for the search box; the network lookup happens in the filter, and resultList
     * is only swapped on the UI thread.
     */
    private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
        private ArrayList<String> resultList;
 
        public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }
 
        @Override
        public int getCount() {
            // resultList stays null until the first filter result arrives, and becomes null again
            // after a failed lookup, so an empty count covers both cases.
            return resultList == null ? 0 : resultList.size();
        }
 
        @Override
        public String getItem(int index) {
            return resultList.get(index);
        }
 
        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        // Retrieve the autocomplete results. The adapter's list is replaced only on
                        // the UI thread, in publishResults.
                        ArrayList<String> found = autocomplete(constraint.toString());
 
                        // Assign the data to the FilterResults
                        if (found != null) {
                            filterResults.values = found;
                            filterResults.count = found.size();
                        }
                    }
                    return filterResults;
                }
 
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With a non-null constraint the list is replaced even when values is null, so
                    // a failed lookup clears the suggestions instead of keeping stale ones.
                    if (constraint != null) {
                        resultList = (ArrayList<String>) results.values;
                    }
                    // An empty result invalidates the adapter, so the dropdown closes instead of
                    // showing an empty list.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }};
                return filter;
        }
    }
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Activity-private preferences; "latitude" and "longitude" are stored as decimal strings
        // and read back with Double.parseDouble.
        pref = getPreferences(0);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled( false );
        actionBar.setDisplayHomeAsUpEnabled( true );
        actionBar.setTitle( getString( R.string.toolbar_set_location ) );

        mapActivity = this;
        setContentView( R.layout.map_activity );
        // Saves the user's sound-effects setting (1 if none is stored) before switching it on, so
        // marker clicks can play their click sound; onPause and prepareForExit write the saved
        // value back.
        isSoundEnabled = Settings.System.getInt(getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, 1);
        
        if(isSoundEnabled == 0)
        {        
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SOUND_EFFECTS_ENABLED, 1);  
        }
        LatLng latLng = getIntent().getParcelableExtra( PARAM_SELECTED_LOCATION );

        m_mapView = (MapFragment) getSupportFragmentManager().findFragmentById( R.id.map_view );
        // Centers on the caller's location without a marker; connectOnResume(true) lets the
        // fragment reconnect each time the screen resumes.
        m_mapView.setSelectedLatLng( latLng, false );
        m_mapView.connectOnResume( true );
       
        mMapViewSwitch = (CustomSwitch) findViewById(R.id.map_view_switch);
        mMapViewSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        // The switch starts unchecked, so the map opens in normal mode; checking it switches to
        // satellite.
        mMapViewSwitch.setChecked(false);
        
        chartsView = (ChartPropertiesView) findViewById(R.id.chart_drawer_view);
        chartsView.setOpenDrawerListener(this);
        
        webChartContainer = (LinearLayout)findViewById(R.id.webView_container);
        loginAlert = (LinearLayout)findViewById(R.id.login_alert);
        
        progressDialog = new TransparentProgressDialog(this, R.drawable.spinner);
        layoutInflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Stored in a static field so the listeners below and GeocoderTask can reach the map.
        googleMap = m_mapView.getMap();
       
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
        // When GPS is off, the user is asked to open location settings, but the network-based fix
        // below still runs.
        if ( !mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            buildAlertMessageForNoGps();
        }
        
        new GBSWeatherMain(0 , 0);    

         // Saved coordinates win over a live fix. For example, a stored "48.2" and "16.37" center
         // the map there at zoom 11 and load nearby stations without requesting location updates.
         if(pref.getString("latitude", null) != null)
         {
             m_latitude = Double.parseDouble(pref.getString("latitude", null));
             m_longitude= Double.parseDouble(pref.getString("longitude", null));
             
             LatLng myLatLng = new LatLng(m_latitude, m_longitude);
             googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 11));
 
             GBSWeatherMain gbsMainWeatherObject = new GBSWeatherMain( m_latitude, m_longitude);
             gbsMainWeatherObject.showWeatherStations();
         }
         else
         {
             // Asks for network fixes at most every 400 ms or 1000 m; onLocationChanged removes
             // the listener after the first fix.
             mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 400, 1000, this);
         }

         googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
             @Override
             public boolean onMyLocationButtonClick() {
                 try
                 {
                     // getMyLocation can return null before a fix exists; the NullPointerException
                     // lands in the catch below and shows the GPS prompt instead.
                     Location location = googleMap.getMyLocation();
                     double latitude = location.getLatitude();
                     double longitude = location.getLongitude();
                     m_latitude = latitude;
                     m_longitude = longitude;
                     // The tapped position is saved, so the next onCreate starts here instead of
                     // waiting for a network fix.
                     pref.edit().putString("latitude", latitude + "").commit();
                     pref.edit().putString("longitude", longitude + "").commit();
                     GBSWeatherMain gbsForceUpdate = new GBSWeatherMain( latitude, longitude);
                     
                     gbsForceUpdate.showWeatherStations();
                 }
                 catch(Exception e)
                 {
                     buildAlertMessageForNoGps();
                 }
                 // Returning false lets the map still run its default my-location camera move.
                 return false;
             }
         });
         
         googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            
            @Override
            public boolean onMarkerClick(Marker marker) {
                m_mapView.getView().playSoundEffect(SoundEffectConstants.CLICK);
                FragmentManager fm = getSupportFragmentManager();
                // Closes the dialog for the previously selected station before switching stations.
                if(weatherDialog != null )
                {
                     weatherDialog.dismiss();
                }
                mMarker = marker;
                // Without a token the login banner appears, but the station id is still recorded
                // and the fetch is still scheduled.
                if(GBSWeatherMain.tokenInfo == null)
                {
                    loginAlert.setVisibility(View.VISIBLE);
                }
                
                // The marker's snippet carries the station id that the delayed task reads.
                GetWeatherHandler.selectedStationId = marker.getSnippet();
                
                // Cancelling the previous timer means a quick run of clicks fetches only the last
                // selected station, one second after that click.
                if(mTimer!=null)
                {
                     mTimer.cancel();
                     mTimer.purge();
                }
                
                mTimer = new Timer();
                // Runs on the Timer's background thread and reads the station id again when it
                // fires, so it sees the id of the latest click.
                mTimer.schedule(new TimerTask() {
                  @Override
                  public void run() {
                    if(GetWeatherHandler.selectedStationId != null)
                    {
                        GBSWeatherWidget weatherWidgetObject = new GBSWeatherWidget(GetWeatherHandler.selectedStationId,
                                GetWeatherHandler.renderVersions, GetWeatherHandler.renderIds);
                        weatherWidgetObject.getWidgetForStationId();
                    }
                  }
                }, 1000);
                
                // Returning true keeps the map from showing an info window and from centering on
                // the marker.
                return true;
            }
        });
        
        AutoCompleteTextView autoCompView = (AutoCompleteTextView) findViewById(R.id.search_view);
        autoCompView.setAdapter(new PlacesAutoCompleteAdapter(this, R.layout.list_item));
        autoCompView.setOnItemClickListener(this);
        autoCompView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean retValue = true;

                InputMethodManager inputManager = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );                
                // Closes the soft keyboard before the geocoding search starts.
                inputManager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

                searchString = v.getText().toString();
                if ( TextUtils.isEmpty( searchString ) == false ) {
                    // Offline, a toast is shown and false is returned, so the system's default
                    // handling of the editor action still runs.
                    if ( ConnectivityHelper.isConnectedOrConnecting() ) {
                        new GeocoderTask( searchString ).execute();
                    } else {
                        Toast.makeText( MapActivity.this, getString( R.string.error_no_internet ), Toast.LENGTH_LONG ).show();
                        retValue = false;
                    }
                }

                return retValue;
            }
        } );
        
        loginAlert.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {   
                
                // Both values lie outside the valid coordinate ranges of ±90 and ±180, so they
                // cannot be taken for a real position.
                GBSWeatherMain.latitude = 91;
                GBSWeatherMain.longitude = 181;
                
                if ( isFinishing() == false ) {
                    if ( ConnectivityHelper.isConnectedOrConnecting() ) {
                        final LoginDialog loginDialog = new LoginDialog( MapActivity.this );
                        loginDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss( DialogInterface dialog ) {
                                //Force refresh of action bar icon.
                                invalidateOptionsMenu();
                                // A sync only starts when the dialog closed through a completed
                                // login, not through a cancel.
                                if((loginDialog.isCanceled() == false) )
                                {
                                    SketchEditorActivity.syncWithCloud(false);

                                }
                            }
                        } );
                        loginDialog.show();
                    } else {
                        Toast.makeText( MapActivity.this, getString( R.string.error_no_internet ), Toast.LENGTH_LONG ).show();
                    }
                }
                
            }
        });
    }
    /**
     * The user's own sound-effects setting as read in onCreate; it is the value written back to
     * system settings when the screen pauses or exits.
     */
    private int isSoundEnabled;
    
    /**
     * Switches the map type; the switch is attached and set unchecked in onCreate, so the map
     * starts in normal mode.
     */
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener  = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

            if(isChecked)
            {
                m_mapView.setupUI(GoogleMap.MAP_TYPE_SATELLITE);
            }
            else
            {
                m_mapView.setupUI(GoogleMap.MAP_TYPE_NORMAL);
            }
        }
    };
    
    @Override
    public void onDrawerOpen() {
    }
    
    @Override
    public void onDrawerClose() {
    }
    

    @Override
    public void onLocationChanged(Location location) {

        // Centers one step wider (zoom 10) than a start from saved coordinates (zoom 11).
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),10);
        googleMap.animateCamera(cameraUpdate);
        // Unregistering right after the first fix makes this a one-shot lookup; later movement
        // does not recenter the map.
        mLocationManager.removeUpdates(this);

        // The fix is not saved to preferences or to m_latitude/m_longitude, so the satellite
        // import would still receive the previous values.
        GBSWeatherMain gbsMainWeatherObject = new GBSWeatherMain(location.getLatitude(), location.getLongitude());
        gbsMainWeatherObject.showWeatherStations();

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
    
    @Override
    protected void onResume() {
        super.onResume();
        // activityVisible and the bus registration are switched together, so chart messages are
        // only handled while this screen is in the foreground.
        activityVisible = true;
        BusProvider.getInstance().register( this );
    }
    
    @Override
    protected void onDestroy() {
        // A screen left before the first location fix stops listening for it.
        mLocationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
        BusProvider.getInstance().unregister( this );
    
        // Puts the user's sound setting back while another screen is in front; onCreate is the
        // only place it gets switched on again.
        Settings.System.putInt(getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, isSoundEnabled);
    }

    @Subscribe
    public void receivedChartData( String message ) {
        
        // Each message replaces widgetData and all rows in the chart container rather than
        // appending to them.
        widgetData = new ArrayList<String>();
        webChartContainer.removeAllViews();
        
        Log.e( TAG, message );

        try {
            JSONObject jObject = new JSONObject( message );
            JSONArray jArray = jObject.getJSONArray( "widgets" );
            // Maps each WebView to its row index, so a touch can tell which widget the user
            // picked.
            final Map<WebView, Integer> viewMap =  new HashMap<WebView, Integer>(); 
            
            for (int i = 0; i < jArray.length(); i++)
            {
                widgetData.add( ((JSONObject)jArray.get(i)).get( "data" ).toString() );
                final String widget = ((JSONObject)jArray.get(i)).get( "data" ).toString();
                 
                View v =  layoutInflater.inflate( R.layout.list_chart_item,null );
                final WebView myWebView = (WebView) v.findViewById(R.id.row_webView);
                
                viewMap.put(myWebView, i);
                WebSettings webSettings = myWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                myWebView.setWebChromeClient(new WebChromeClient());
                // The chart page loads first; the widget JSON is injected verbatim as the argument
                // of renderSolonWidget 5000 ms after the page finishes.
                myWebView.loadUrl("file:///android_asset/chart/chart.html");               
                myWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view, String url) {                        
                        myWebView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.loadUrl("javascript:renderSolonWidget("+widget+")");                         
                            }
                        }, 5000);
                    }
                });
                
                myWebView.setOnTouchListener(new View.OnTouchListener(){
                
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        FragmentManager fm = getSupportFragmentManager();
                        // Only ACTION_UP is acted on, and the listener returns true for every
                        // event, so the WebView itself never scrolls or handles touches.
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            viewPos = viewMap.get(v) ;
                            // When no dialog is visible a new one is opened with fromTouch set;
                            // with fromTouch false the dialog's pager jumps to the touched row's
                            // index.
                            if(weatherDialog.isVisible() == false)
                            {
                               weatherDialog = new WeatherDialog();
                               weatherDialog.show( fm, "weatherDialog" );
                               fromTouch = true;
                            }                            
                            if(fromTouch == false)
                            {
                               WeatherDialog.mViewPager.setCurrentItem(viewMap.get(v));
                            }
                            
                        }
                        return true;
                    }
               });
               
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
                params.setMargins( 0, 0, 0, 10 );
                v.setLayoutParams( params );
                
                // The "data" string is parsed a second time to read widgetMetaData.name for the
                // caption under the chart.
                JSONObject chartData = new JSONObject(widget);
                TextView chartDescription = (TextView) v.findViewById( R.id.chartDescription );
                chartDescription.setText( ((JSONObject)chartData.get( "widgetMetaData" )).get( "name" ).toString() );
                // Rows are inserted at index i, so the container keeps the same order as the
                // widgets array.
                webChartContainer.addView( v,i );
            }
        } catch ( JSONException e ) {
            // A parse error stops the loop, keeps the rows already added, and still falls through
            // to the dialog and progress handling below.
            Logger.error( "Error caught when receiving chart data ", e );
            e.printStackTrace();
        }
        FragmentManager fm = getSupportFragmentManager();
        // Any open dialog is replaced by a fresh WeatherDialog for the new chart data, and the
        // progress spinner is closed.
        if(this.weatherDialog != null )
        {
            this.weatherDialog.dismiss();
        }
        this.weatherDialog = new WeatherDialog();
        this.weatherDialog.show( fm, "weatherDialog" );  
        progressDialog.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        prepareForExit();
        
        super.onBackPressed();
    }

    /**
     * Returns the fragment's selected LatLng with RESULT_OK, or RESULT_CANCELED when nothing is
     * selected. When m_mapView is null no result is set at all. The user's sound setting is put
     * back in every case.
     */
    private void prepareForExit() {
        if ( m_mapView != null ) {
            LatLng selectedLatLng = m_mapView.getSelectedLatLng();
            if ( selectedLatLng == null ) {
                setResult( RESULT_CANCELED );
            } else {
                Intent intent = new Intent();
                intent.putExtra( PARAM_SELECTED_LOCATION, selectedLatLng );
                setResult( RESULT_OK, intent );
            }
        }
        Settings.System.putInt(getContentResolver(),
                Settings.System.SOUND_EFFECTS_ENABLED, isSoundEnabled);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.location_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            // Home in the action bar leaves the same way as Back, with the same result set for the
            // caller.
            case android.R.id.home:
                prepareForExit();
                finish();
                break;
            case R.id.import_image_button: {
                Intent mapIntent = new Intent( this, SatelliteImageImportActivity.class );
                // m_latitude and m_longitude are only set from saved preferences, the my-location
                // button or a found address; if none of these happened, both are 0.0.
                mapIntent.putExtra( PARAM_SELECTED_LOCATION, new LatLng( m_latitude, m_longitude ) );
                // Stops the fragment reconnecting on resume while the import screen is open;
                // onActivityResult reconnects it explicitly.
                m_mapView.connectOnResume( false );
                startActivityForResult( mapIntent, REQUEST_CODE_SATELLITE_IMAGE_DATA );
                break;
            }
        }
        // Both handled cases still fall through to the superclass, and so does any other item.
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Stays true except when the activity finishes with imported data, so the map fragment is
        // reconnected in every other case.
        boolean shouldReConnect = true;
        if ( requestCode == REQUEST_CODE_SATELLITE_IMAGE_DATA ) {
            if ( resultCode == RESULT_OK ) {
                ParcelableImageLayerData parcelableImageLayerData = data.getParcelableExtra( SatelliteImageImportActivity.PARAM_SATELLITE_DATA );
                if ( parcelableImageLayerData != null ) {
                    Intent intent = new Intent();
                    intent.putExtra( PARAM_SATELLITE_IMAGE_DATA, parcelableImageLayerData );

                    Address capturedAddress = null;
                    Geocoder geocoder = new Geocoder( this );
                    try {
                        ImageLayerData ild = parcelableImageLayerData.getImageLayerData();
                        // Reverse-geocodes the imported image's coordinates for one address; when
                        // that fails or finds nothing, a null address is sent with the result.
                        m_address = geocoder.getFromLocation( ild.mLatitude, ild.mLongitude, 1 );
                    } catch ( IOException e ) {
                        Logger.error( "Error caught when getting m_address from location ", e );
                    }

                    if ( m_address != null && m_address.size() > 0 ) {
                        capturedAddress = m_address.get( 0 );
                    }
                    intent.putExtra( PARAM_SELECTED_ADDRESS, capturedAddress );

                    setResult( RESULT_OK, intent );
                    shouldReConnect = false;
                    // The import result is passed straight on to this activity's caller.
                    finish();
                }
            } else if ( resultCode == RESULT_CANCELED && ConnectivityHelper.isConnectedOrConnecting() ) {
                if ( TextUtils.isEmpty( searchString ) == false ) {
                    new GeocoderTask( searchString ).execute();
                } else {
                    LatLng newLatLng = data.getParcelableExtra( PARAM_SELECTED_LOCATION );
                    if ( newLatLng != null ) {
                        m_mapView.setSelectedLatLng( newLatLng, false );
                    }
                }
            }
        }
        if ( shouldReConnect ) {
            m_mapView.connect();
        }
    }
    
    /**
     * Forward-geocodes a search string off the UI thread and updates the map with the first match.
     * Its result also overwrites the activity's shared m_address field.
     */
    private class GeocoderTask extends AsyncTask<Void, Void, List<Address>> {

        private String searchString;

        private GeocoderTask( String searchString ) {
            this.searchString = searchString;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Toast.makeText( MapActivity.this, getString( R.string.msg_searching_address ), Toast.LENGTH_SHORT ).show();

        }

        @Override
        protected List<Address> doInBackground( Void... params ) {

            Geocoder geocoder = new Geocoder( MapActivity.this );
            try {
                // Up to three matches are requested, but onPostExecute only uses the first one.
                m_address = geocoder.getFromLocationName( searchString, 3 );
            } catch ( IOException e ) {
                Logger.error( "Error geocoding m_address " + searchString + ".", e );
                // No earlier search's places are shown for this one.
                m_address = null;
            }
            return m_address;
        }

        @Override
        protected void onPostExecute( final List<Address> addresses ) {
            // A null list means the lookup failed and an empty list means nothing matched; each
            // case shows its own toast.
            if ( m_mapView != null ) {
                if ( addresses != null ) {
                    if ( addresses.size() > 0 ) {
                        final Address address = addresses.get( 0 );

                        // Set the marker and center the camera on it.
                        m_mapView.setMarkerPosition( new LatLng( address.getLatitude(), address.getLongitude() ), true );
                        // Records the found place as the position passed on to a later satellite
                        // import.
                        m_latitude = address.getLatitude();
                        m_longitude = address.getLongitude();
                        // Without a token the map is cleared down to one plain marker at zoom 11.
                        // With a token the position is saved for the next start, and stations load
                        // once the map signals it has finished loading.
                        if(GBSWeatherMain.tokenInfo == null)
                        {
                           googleMap.clear();
                           googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(), address.getLongitude()), 11));
                           googleMap.addMarker(new MarkerOptions().position(new LatLng( address.getLatitude(), address.getLongitude())));
                        }
                        else
                        {
                            pref.edit().putString("latitude", address.getLatitude()+"").commit();
                            pref.edit().putString("longitude", address.getLongitude()+"").commit();
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback(){
                                @Override
                                public void onMapLoaded() {
                                    GBSWeatherMain gbsMainWeatherObject = new GBSWeatherMain(address.getLatitude(), address.getLongitude());
                                    gbsMainWeatherObject.showWeatherStations();
                                }
                            });
                        }
                    } else {
                        // The query is put into the message by a plain "%s" text replacement, not
                        // by String.format.
                        Toast.makeText( MapActivity.this, getString( R.string.msg_address_not_found ).replace( "%s", searchString ),
                                Toast.LENGTH_SHORT ).show();
                    }
                } else {
                    Toast.makeText( MapActivity.this, getString( R.string.error_searching_address ), Toast.LENGTH_SHORT ).show();
                }
            }
        }
    }
    
    /**
     * Non-cancelable prompt: Yes opens the system location settings, No only closes the dialog and
     * leaves GPS off.
     */
    private void buildAlertMessageForNoGps() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setMessage( "Your GPS seems to be disabled, do you want to enable it?" )
                .setCancelable( false )
                .setPositiveButton( "Yes", new DialogInterface.OnClickListener() {
                    public void onClick( final DialogInterface dialog, final int id ) {
                        startActivity( new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                    }
                } )
                .setNegativeButton( "No", new DialogInterface.OnClickListener() {
                    public void onClick( final DialogInterface dialog, final int id ) {
                        dialog.cancel();
                    }
                } );
        final AlertDialog alert = builder.create();
        alert.show();
    }

}
