package com.evrinex.formIt.google_services;

import android.location.Location;

import com.evrinex.FormitApp;
import com.evrinex.formIt.util.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.WeakHashMap;

/**
 * {@link GoogleServicesManager} wraps around the {@link LocationClient}, keeping a single
 * instance of it and the listeners registered on it.
 */
public class GoogleServicesManager {

    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static GoogleServicesManager instance;

    private LocationClient locationClient;
    /**
     * Used as a weak set, with values always null. A listener no longer referenced elsewhere drops
     * out and is not passed to removeLocationUpdates.
     */
    private WeakHashMap<LocationListener, Void> locationListenersList = new WeakHashMap<LocationListener, Void>();

    public static GoogleServicesManager getInstance() {
        if (instance == null) {
            instance = new GoogleServicesManager();
        }
        return instance;
    }

    private GoogleServicesManager() {
    };

    /**
     * Connect a new instance of the LocationClient, it will be stored
     */
    public void connectLocationClient(GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
            GooglePlayServicesClient.OnConnectionFailedListener onConnectionFailedListener) {
        // When Play Services is unavailable, no client is built, the callbacks never fire, and
        // locationClient keeps its previous value.
        if (isAvailable()) {
            locationClient = new LocationClient(FormitApp.getAppContext(), connectionCallbacks,
                    onConnectionFailedListener);
            locationClient.connect();
        }
    }

    /**
     * Returns the last known {@link Location}
     */
    public Location getLastKnownLocation() {
        // Null until connectLocationClient has built a client. getLastLocation may also return
        // null before connecting or without a fix.
        if (locationClient != null) {
            return locationClient.getLastLocation();
        }
        return null;
    }

    /**
     * Request location updates, saves the {@link LocationListener} passed to the list of listeners
     * and returns the last known location
     */
    public Location requestLocationUpdates(LocationListener locationListener) {
        Location lastKnownLocation = null;
        if (locationClient != null) {
            LocationRequest locationRequest = new LocationRequest();
            // Both intervals are 5000 ms, so updates arrive about every 5 s and never faster.
            locationRequest.setInterval(5000);
            locationRequest.setFastestInterval(5000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationClient.requestLocationUpdates(locationRequest, locationListener);
            // Recorded only after the request is made, so removeAllLocationUpdates can unregister
            // it later.
            locationListenersList.put(locationListener, null);
            lastKnownLocation = locationClient.getLastLocation();
        }
        return lastKnownLocation;
    }

    /**
     * Remove all the listeners registered
     */
    public void removeAllLocationUpdates() {
        if (locationClient != null) {
            for (LocationListener locationListener : locationListenersList.keySet()) {
                locationClient.removeLocationUpdates(locationListener);
            }
        }
    }

    /**
     * Disconnects from the {@link LocationClient}
     */
    public void disconnectLocationClient() {
        // Listeners are unregistered first, while the client is still connected.
        removeAllLocationUpdates();
        if (locationClient != null) {
            locationClient.disconnect();
        }
    }

    /**
     * Whether the Google Services are available.
     */
    public boolean isAvailable() {
        // Logs on every failure. Use isAvailableResultCode when the raw code is needed, e.g. for
        // showGoogleServicesUnavailableDialog.
        int errorCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(FormitApp.getAppContext());
        if (ConnectionResult.SUCCESS == errorCode) {
            return true;
        }

        Logger.error("Google Play Services is not available!");
        return false;
    }

    /**
     * Returns the Google Play Services availability result code.
     */
    public int isAvailableResultCode() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(FormitApp.getAppContext());
    }
}
