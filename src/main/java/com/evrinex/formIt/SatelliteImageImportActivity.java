package com.evrinex.formIt;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.ui.SatImportMapFragment;
import com.evrinex.formIt.util.ParcelableImageLayerData;
import com.google.android.gms.maps.model.LatLng;

/**
 * Activity that contains a Google Maps Fragment that aids the user to
 * import a satellite image of the selected location.
 */
public class SatelliteImageImportActivity extends Activity {
	/**
	 * Static string key for putting data in intent for setting result.
	 */
	public static final String PARAM_SATELLITE_DATA = "PARAM_SATELLITE_DATA";

	//MapFragment
	private SatImportMapFragment mapFragment;
	private RelativeLayout parentLayout;
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getString(R.string.toolbar_import_location));
		
		// The layout must be set before the fragment lookup below, because findFragmentById can
		// only find the fragment once the layout that declares it has been inflated.
		setContentView(R.layout.satellite_import_activity);
		
		mapFragment = (SatImportMapFragment) getFragmentManager().findFragmentById(R.id.map_import_view);
		
		parentLayout =   (RelativeLayout)findViewById(R.id.map_import_layout);
				
		LatLng selectedPoint = getIntent().getParcelableExtra(MapActivity.PARAM_SELECTED_LOCATION);
		mapFragment.centerMapOn(selectedPoint, false);
		
		final View mapFragmentView = mapFragment.getView();
		
		// Sizes read here in onCreate are still zero, so the scaling waits for the first layout
		// pass, when the parent's width and height are known.
		mapFragmentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        // This line is important as it makes sure you do not get the callback more than once!
		        mapFragmentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

		        int layoutWidth = parentLayout.getWidth();
		        int layoutHeight = parentLayout.getHeight();
		        
		        // The smaller side decides. With a 1280 x 960 parent, 960 / 640 gives a scale of
		        // 1.5 on both axes. Below 640 nothing is scaled, and the fragment gets the view's
		        // measured size instead.
		        float dimensionsToScale = Math.min(layoutWidth, layoutHeight);
		        
		        if (dimensionsToScale >= 640) {
		        	float scaleFactor = dimensionsToScale/640.0f; //Multiple By scalefactor
			        mapFragmentView.setScaleX(scaleFactor);
			        mapFragmentView.setScaleY(scaleFactor);
		        } else {
		        	int mapWidth = mapFragmentView.getMeasuredWidth();
		        	int mapHeight = mapFragmentView.getMeasuredHeight();
		        	
		        	mapFragment.setPixelsDimensions(mapWidth, mapHeight);
		        }
		    }
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_satellite_image_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up navigation goes through onBackPressed, so it returns the same cancelled
				// result with the selected location.
				onBackPressed();
				break;
			case R.id.finish_import_image:
				if (null != mapFragment) {
					ImageLayerData satelliteImageData = null;

					satelliteImageData =  mapFragment.getSatelliteImageData();
					LatLng latlng= mapFragment.getSelectedLatLng();
					Intent intent = new Intent();
					//Without satellite image data, cancel and hand back the selected location;
					//otherwise return the image data and close
					if (satelliteImageData == null)
					{
						// This branch sets a result but does not finish, so the activity stays
						// open. A later back press replaces this result with its own.
						intent.putExtra(MapActivity.PARAM_SELECTED_LOCATION, latlng );
						setResult(RESULT_CANCELED, intent);
					}
					
					else 
					{ 
						assert(null != latlng);
						//put in intent
						intent.putExtra(PARAM_SATELLITE_DATA, new ParcelableImageLayerData(satelliteImageData));
						setResult(RESULT_OK, intent);
						finish();
					}

				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}
		
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		//Always closes with the current location marked
		LatLng latlng = mapFragment.getSelectedLatLng();
		Intent intent = new Intent();
		intent.putExtra(MapActivity.PARAM_SELECTED_LOCATION, latlng );
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
}
