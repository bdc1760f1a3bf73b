package com.cyvatro.sketchbook.colormanager;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide current color. The color editor shows it and changes it; every change is
 * passed on to the listeners.
 */
public class ColorManager {

    public interface OnColorUpdatedListener {
        void onColorUpdated(int color);
    }

    private static ColorManager sColorManager;

    private final List<OnColorUpdatedListener> mListeners = new ArrayList<OnColorUpdatedListener>();
    private boolean mInitialized = false;
    private int mColor;

    public static ColorManager getColorManager() {
        if (sColorManager == null) {
            sColorManager = new ColorManager();
        }
        return sColorManager;
    }

    public boolean initialized() {
        return mInitialized;
    }

    /**
     * Starts with opaque white.
     */
    public void initialize() {
        mColor = 0xFFFFFFFF;
        mInitialized = true;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Sets the current color; the listeners hear of it only if it changed.
     */
    public void updateColor(int argb) {
        if (argb == mColor) {
            return;
        }
        mColor = argb;
        for (OnColorUpdatedListener listener : new ArrayList<OnColorUpdatedListener>(mListeners)) {
            listener.onColorUpdated(argb);
        }
    }

    public void addOnColorUpdatedListener(OnColorUpdatedListener listener) {
        mListeners.add(listener);
    }
}
