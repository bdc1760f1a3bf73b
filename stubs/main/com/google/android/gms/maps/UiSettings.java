// Stand-in for the maps library's gesture settings: it keeps what the app sets.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean tiltGestures = true;
    boolean rotateGestures = true;
    boolean compass = true;

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }
}
