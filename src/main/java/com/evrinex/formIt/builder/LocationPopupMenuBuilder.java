/*
 * Builds the sketch editor's location popup menu. The reload and remove satellite image entries
 * are shown only when the core reports a satellite layer ID other than -1. Set location opens the
 * map screen, preselecting the active sun data's coordinates if there are any, or shows the Google
 * Play services error dialog when those services are unavailable. Reload goes to the map visor,
 * and removal is queued on the event queuer as a Runnable.
 */
package com.evrinex.formIt.builder;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evrinex.formIt.MapActivity;
import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.SunSaveData;
import com.evrinex.formIt.google_services.GoogleServicesHelper;
import com.evrinex.formIt.google_services.GoogleServicesManager;
import com.evrinex.formIt.util.FireflyEventQueuer;
import com.evrinex.formIt.util.IMapVisor;
import com.google.android.gms.maps.model.LatLng;

public class LocationPopupMenuBuilder
{
	public static PopupMenu createLocationPopupMenu (final Activity activity,
			View anchor,
			final FireflyEventQueuer queuer,
			final IMapVisor visor)
	{
		PopupMenu popup = new PopupMenu(activity, anchor);

		popup.inflate(R.menu.toolbar_location_menu);

		// -1 from the core means there is no satellite layer, so there is nothing to reload or
		// remove; both branches set visibility explicitly.
		if(FormItCore.inst().nativeGetSatelliteImageLayerID() == -1){
    		popup.getMenu().findItem(R.id.sketcheditor_reload_image).setVisible(false);
    		popup.getMenu().findItem(R.id.sketcheditor_remove_image).setVisible(false);
    	}
    	else{
    		popup.getMenu().findItem(R.id.sketcheditor_reload_image).setVisible(true);
    		popup.getMenu().findItem(R.id.sketcheditor_remove_image).setVisible(true);
    	}
		
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				switch (item.getItemId())
				{
				case R.id.sketcheditor_set_location:
					
					GoogleServicesManager googleServicesManager = GoogleServicesManager.getInstance();
            		if (googleServicesManager.isAvailable()) 
            		{	
        				Intent mapIntent = new Intent(activity, MapActivity.class);	
        				SunSaveData ssd = FormItCore.inst().nativeGetActiveSunSaveData();
        				// Null sun data opens the map with no preselected location.
        				if (ssd != null)
        				{
        					mapIntent.putExtra(MapActivity.PARAM_SELECTED_LOCATION, new LatLng(ssd.mLatitude, ssd.mLongitude));
        				}	
        				// The chosen location comes back to the activity under the map request code.
        				activity.startActivityForResult(mapIntent, SketchEditorActivity.REQUEST_CODE_MAP);	
            		}
            		else
            		{
            			// Passes the availability result code so the dialog can match the reason
            			// the services are unavailable.
            			GoogleServicesHelper.showGoogleServicesUnavailableDialog(activity, googleServicesManager.isAvailableResultCode());
            		}
					break;
				case R.id.sketcheditor_reload_image:
					visor.reloadSatelliteImageLayer();
					break;
				case R.id.sketcheditor_remove_image:
					// The removal is handed to the queuer and runs when the queuer executes it,
					// not inside this click callback.
					queuer.queueEvent(new Runnable()
					{	
						@Override
						public void run()
						{
							FormItCore.inst().nativeRemoveSatelliteImageLayer();	
						}
					});
					break;
				}

				// false reports the click as not consumed.
				return false;
			}
		});
		return popup;
	}
}
