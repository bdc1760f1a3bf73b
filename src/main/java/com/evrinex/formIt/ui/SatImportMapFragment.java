/*
 * Turns the current camera of a satellite map into an ImageLayerData for the area shown. onCreate
 * fixes the map to a flat, north-up satellite view at the default place, centerMapOn moves it, and
 * setPixelsDimensions sets the pixel size of the image. getSatelliteImageData reads the camera
 * afresh on each call, so its result follows the latest pan and zoom.
 */
package com.evrinex.formIt.ui;

import android.os.Bundle;

import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.util.Config;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Satellite map of the area to import as an image layer. The area is what the map shows: its
 * centre, and the spans that its pixel size covers at the current zoom (256-pixel Mercator tiles).
 */
public class SatImportMapFragment extends MapFragment {

    /**
     * Metres per pixel at the equator at zoom 0.
     */
    private static final double METERS_PER_PIXEL_AT_ZOOM_0 = 156543.03392;

    /**
     * The Config size is the default for both sides until setPixelsDimensions overrides it.
     */
    private int widthInPixels = Config.MAP_SIZE_IN_PIXELS;
    private int heightInPixels = Config.MAP_SIZE_IN_PIXELS;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleMap map = getMap();
        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        // Without tilt and rotation the view stays north-up, which the span formulas below take
        // for granted.
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Config.DEFAULT_LATITUDE, Config.DEFAULT_LONGITUDE), Config.DEFAULT_IMPORT_ZOOM_LEVEL));
    }

    /**
     * Centres the map on the point at the import zoom; a null point leaves the map where it is.
     */
    public void centerMapOn(LatLng center, boolean animate) {
        if (center == null) {
            return;
        }
        if (animate) {
            getMap().animateCamera(CameraUpdateFactory.newLatLngZoom(center, Config.DEFAULT_IMPORT_ZOOM_LEVEL));
        } else {
            getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(center, Config.DEFAULT_IMPORT_ZOOM_LEVEL));
        }
    }

    public void setPixelsDimensions(int width, int height) {
        widthInPixels = width;
        heightInPixels = height;
    }

    public LatLng getSelectedLatLng() {
        return getMap().getCameraPosition().target;
    }

    /**
     * The satellite layer for the area shown, with the placeholder image until the real one is
     * fetched; null when the map is zoomed out past the import limit.
     */
    public ImageLayerData getSatelliteImageData() {
        CameraPosition camera = getMap().getCameraPosition();
        if (camera.zoom < Config.MIN_IMPORT_ZOOM_LEVEL) {
            return null;
        }
        // Each zoom level doubles the scale; at zoom 10 the scale is 1024.
        double scale = Math.pow(2, camera.zoom);
        double cosLat = Math.cos(Math.toRadians(camera.target.latitude));
        // Ground size per pixel shrinks with the cosine of latitude. At 60 degrees (cosine 0.5)
        // and zoom 10, this is 156543.03392 * 0.5 / 1024, about 76.4 m.
        double metersPerPixel = METERS_PER_PIXEL_AT_ZOOM_0 * cosLat / scale;
        // The world is 256 * scale pixels wide for 360 degrees, so 512 pixels at zoom 10 span 512
        // * 360 / 262144, about 0.703 degrees.
        double lonSpan = widthInPixels * 360.0 / (256 * scale);
        // The latitude span is the same degrees-per-pixel figure times the cosine of the centre
        // latitude.
        double latSpan = heightInPixels * 360.0 / (256 * scale) * cosLat;
        // Sizes go to feet through METERS_TO_FEET_CONSTANT, and latSpan is passed before lonSpan.
        return new ImageLayerData(widthInPixels, heightInPixels,
                widthInPixels * metersPerPixel * Config.METERS_TO_FEET_CONSTANT,
                heightInPixels * metersPerPixel * Config.METERS_TO_FEET_CONSTANT,
                camera.target.latitude, camera.target.longitude, latSpan, lonSpan);
    }
}
