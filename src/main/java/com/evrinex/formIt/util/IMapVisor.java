/*
 * Callback contract for a map view: show or hide its map button, accept satellite-image bounds as
 * a SatelliteData holder, and redraw that satellite layer.
 */
package com.evrinex.formIt.util;

public interface IMapVisor {
    /**
     * Plain mutable holder; the constructor copies its four doubles in order.
     */
    public static class SatelliteData {
        public double mLatitude;
        public double mLongitude;
        public double mLatSpan;
        public double mLonSpan;

        public SatelliteData(double aLatitude, double aLongitude, double aLatSpan, double aLonSpan) {
            mLatitude = aLatitude;
            mLongitude = aLongitude;
            mLatSpan = aLatSpan;
            mLonSpan = aLonSpan;
        }
    }

    void setMapVisibleButtonVisibility(final int aVisibility);
    void setSatelliteImageLayerData(SatelliteData aData);
    void reloadSatelliteImageLayer();
}
