package com.evrinex.formIt;

import static com.evrinex.formIt.core.ShadowFormItCore.wasCalled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CompoundButton;
import android.widget.PopupMenu;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.ui.SatImportMapFragment;
import com.evrinex.formIt.util.Config;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.evrinex.server.MapsServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class MapTest extends AppTest {

    private ActivityController<SketchEditorActivity> editorController;
    private SketchEditorActivity editor;
    private ActivityController<MapActivity> mapController;
    private MapActivity map;

    private void openEditor() throws Exception {
        editorController = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup();
        editor = editorController.get();
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_cancel_btn).performClick();
    }

    private void locationMenu(int item) throws Exception {
        editor.findViewById(R.id.toolbar_location_btn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        waitFor(() -> true);
    }

    /** Set location: the map screen opens on the sketch's location, as Android starts it. */
    private Intent openMap() throws Exception {
        locationMenu(R.id.sketcheditor_set_location);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        editorController.pause();
        mapController = Robolectric.buildActivity(MapActivity.class, intent).setup();
        map = mapController.get();
        waitFor(() -> true);
        return intent;
    }

    /** Back to the editor with the map screen's result. */
    private void back(Intent started) throws Exception {
        map.onBackPressed();
        returnToEditor(started);
    }

    private void returnToEditor(Intent started) throws Exception {
        shadowOf(editor).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        editorController.resume();
        waitFor(() -> true);
    }

    private static Marker pin() {
        return MapActivity.googleMap.getMarkers().get(0);
    }

    @Test
    public void aDraggedPinIsTheSketchsNewLocation() throws Exception {
        openEditor();
        Intent started = openMap();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        LatLng sketch = started.getParcelableExtra(MapActivity.PARAM_SELECTED_LOCATION);
        assertEquals(FormItCore.inst().nativeGetActiveSunSaveData().mLatitude, sketch.latitude, 1e-9);
        assertEquals(sketch.latitude, MapActivity.googleMap.getCameraPosition().target.latitude, 1e-9);

        MapActivity.googleMap.dragMarker(pin(), new LatLng(51.5, -0.12));
        back(started);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        waitFor(() -> wasCalled("nativeSetLocation -0.1200,51.5000"));
        assertTrue(wasCalled("nativeOnLigthSettingsChangesEnded"));
    }

    @Test
    public void backWithoutAMoveOnTheDefaultPlaceReturnsNothing() throws Exception {
        openEditor();
        // The sketch has the default place: a pin there counts as no choice.
        Intent started = openMap();
        MapActivity.googleMap.dragMarker(pin(), new LatLng(37.7833, -122.4333));
        map.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
        assertNull(shadowOf(map).getResultIntent());
    }

    @Test
    public void theSwitchShowsSatelliteImageryAndTheGpsPromptOpensTheSettings() throws Exception {
        openEditor();
        // The GPS is off on this device: the prompt offers its settings.
        shadowOf((LocationManager) editor.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMap();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof AlertDialog && d.isShowing()).findFirst().get();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());

        ((CompoundButton) map.findViewById(R.id.map_view_switch)).setChecked(true);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, MapActivity.googleMap.getMapType());
        ((CompoundButton) map.findViewById(R.id.map_view_switch)).setChecked(false);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, MapActivity.googleMap.getMapType());
    }

    @Test
    public void myLocationMovesTheCameraAndIsRemembered() throws Exception {
        System.setProperty("gms.location", "48.8566,2.3522");
        try {
            openEditor();
            openMap();
            MapActivity.googleMap.clickMyLocationButton();
            assertEquals("48.8566", map.getPreferences(0).getString("latitude", null));
            assertNotNull(MapActivity.googleMap.getCameraPosition());
        } finally {
            System.clearProperty("gms.location");
        }
    }

    @Test
    public void anImportedSatelliteImageIsFetchedForItsLayerAndCanBeReloadedOpenedAndRemoved() throws Exception {
        openEditor();
        Intent started = openMap();
        shadowOf(map).clickMenuItem(R.id.import_image_button);
        Intent importIntent = shadowOf(map).getNextStartedActivity();
        ActivityController<SatelliteImageImportActivity> importer = Robolectric.buildActivity(SatelliteImageImportActivity.class, importIntent).setup();
        waitFor(() -> true);
        // The user pans the satellite view to the site.
        ((SatImportMapFragment) importer.get().getFragmentManager().findFragmentById(R.id.map_import_view)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, -122.6), Config.DEFAULT_IMPORT_ZOOM_LEVEL));
        shadowOf(importer.get()).clickMenuItem(R.id.finish_import_image);
        shadowOf(map).receiveResult(importIntent, shadowOf(importer.get()).getResultCode(), shadowOf(importer.get()).getResultIntent());
        assertTrue(map.isFinishing());
        returnToEditor(started);

        // The engine has the satellite layer and shows the map server's image for its centre.
        int layer = FormItCore.inst().nativeGetSatelliteImageLayerID();
        assertTrue(layer > 0);
        ImageLayerData data = FormItCore.inst().nativeGetImageLayerData(layer);
        assertEquals(45.5, data.mLatitude, 1e-6);
        waitFor(() -> wasCalled("nativeReloadLayer " + layer));
        android.graphics.Bitmap texture = android.graphics.BitmapFactory.decodeFile(FormItCore.inst().nativeGetImageLayerPath(0, layer));
        assertEquals(MapsServer.colour(45.5, -122.6, Config.DEFAULT_IMPORT_ZOOM_LEVEL).getRGB(), texture.getPixel(1, 1));

        // The map link opens the layer's place; the layer can be reloaded and removed.
        waitFor(() -> editor.findViewById(R.id.map_visible_button_layout).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.map_visible_button).performClick();
        assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().contains("ll=45.5"));
        locationMenu(R.id.sketcheditor_remove_image);
        assertTrue(wasCalled("nativeRemoveSatelliteImageLayer"));
        assertEquals(-1, FormItCore.inst().nativeGetSatelliteImageLayerID());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.map_visible_button_layout).getVisibility());
    }
}
