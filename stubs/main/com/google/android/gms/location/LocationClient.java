// Stand-in for Google Play services' location client. It connects on the main thread and reports
// the device position that the system property "gms.location" gives as "latitude,longitude";
// without it there is no known position.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private final List<LocationListener> listeners = new ArrayList<LocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        // The failure listener is not kept, so onConnectionFailed is never called here.
        this.callbacks = callbacks;
    }

    /** The position of the device, from the "gms.location" setting, or null. */
    public static Location deviceLocation() {
        String value = System.getProperty("gms.location");
        if (value == null || value.indexOf(',') < 0) {
            return null;
        }
        String[] parts = value.split(",");
        Location location = new Location("fused");
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        return location;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        if (connected) {
            connected = false;
            listeners.clear();
            callbacks.onDisconnected();
        }
    }

    public Location getLastLocation() {
        return connected ? deviceLocation() : null;
    }

    /**
     * The request's interval and priority are ignored: a known position goes to the listener once,
     * not repeatedly as with the real client.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        listeners.add(listener);
        final Location location = getLastLocation();
        if (location != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.contains(listener)) {
                        listener.onLocationChanged(location);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(LocationListener listener) {
        listeners.remove(listener);
    }
}
