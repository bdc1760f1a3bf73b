/*
 * Robolectric tests for the editor's location, map and image-layer flows. openEditor() starts
 * SketchEditorActivity, and openMap() picks Set location from its toolbar popup and builds
 * MapActivity from the intent the editor started. back() or returnToEditor() then returns the
 * map's result, so these helpers must run in that order. The four controller and activity fields
 * hold the current editor and map, and the map itself is reached through the static
 * MapActivity.googleMap, whose markers the tests drag and click. The gms.location system property
 * supplies a device location and is cleared after each test that sets it.
 */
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
import java.io.File;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.gbs.GetWeatherHandler;
import com.evrinex.formIt.ui.dialog.WeatherDialog;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.ui.SatImportMapFragment;
import com.evrinex.formIt.util.Config;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.evrinex.TestFormitApp;
import com.evrinex.server.MapsServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class MapTest extends AppTest {

    private ActivityController<SketchEditorActivity> editorController;
    private SketchEditorActivity editor;
    private ActivityController<MapActivity> mapController;
    private MapActivity map;

    /**
     * Starts the editor with an empty intent, then closes the dialog it shows at start through its
     * cancel button. The lookup fails if no dialog was shown.
     */
    private void openEditor() throws Exception {
        editorController = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup();
        editor = editorController.get();
        // An always-true condition makes waitFor return after one pass rather than wait on any
        // state. The same call is used throughout as a settle step.
        waitFor(() -> true);
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_cancel_btn).performClick();
    }

    private void locationMenu(int item) throws Exception {
        popupItem(editor, R.id.toolbar_location_btn, item);
        waitFor(() -> true);
    }

    /** Set location: the map screen opens on the sketch's location, as Android starts it. */
    private Intent openMap() throws Exception {
        locationMenu(R.id.sketcheditor_set_location);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        // The editor is paused before the map is built, as Android pauses the caller when it
        // starts another activity. returnToEditor resumes it later.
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
        // Gives the map's result code and intent to the editor for the request that started the
        // map, then resumes the editor so the work the result queues can run.
        shadowOf(editor).receiveResult(started, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        editorController.resume();
        waitFor(() -> true);
    }

    /**
     * Takes the first marker as the location pin; the tests call it before any station markers are
     * added.
     */
    private static Marker pin() {
        return MapActivity.googleMap.getMarkers().get(0);
    }

    @Test
    public void aDraggedPinIsTheSketchsNewLocation() throws Exception {
        openEditor();
        Intent started = openMap();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());
        LatLng sketch = started.getParcelableExtra(MapActivity.PARAM_SELECTED_LOCATION);
        // The map opens on the engine's sun-location latitude, passed as a LatLng extra, and the
        // camera is centred there.
        assertEquals(FormItCore.inst().nativeGetActiveSunSaveData().mLatitude, sketch.latitude, 1e-9);
        assertEquals(sketch.latitude, MapActivity.googleMap.getCameraPosition().target.latitude, 1e-9);

        // Dragging to 51.5, -0.12 and going back returns RESULT_OK. The editor then records
        // nativeSetLocation with longitude first, to four decimals, as -0.1200,51.5000.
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
        // A pin at 37.7833, -122.4333 sits on the default place, so back cancels and sends no
        // result intent.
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
        // The prompt is taken as the first AlertDialog still showing among all dialogs shown so
        // far, not just the latest one.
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
        // The property feeds the device location behind the my-location button, and the finally
        // block clears it so it can't reach other tests.
        System.setProperty("gms.location", "48.8566,2.3522");
        try {
            openEditor();
            openMap();
            MapActivity.googleMap.clickMyLocationButton();
            // The fix is stored as text in the activity's own preferences under "latitude", so
            // 48.8566 comes back as a string.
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
        // The import activity runs from the intent the map started, and its result is handed to
        // the map by hand. The map then finishes, and its own result goes back to the editor.
        ActivityController<SatelliteImageImportActivity> importer = Robolectric.buildActivity(SatelliteImageImportActivity.class, importIntent).setup();
        waitFor(() -> true);
        // The user pans the satellite view to the site.
        ((SatImportMapFragment) importer.get().getFragmentManager().findFragmentById(R.id.map_import_view)).getMap()
                .moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(45.5, -122.6), Config.DEFAULT_IMPORT_ZOOM_LEVEL));
        shadowOf(importer.get()).clickMenuItem(R.id.finish_import_image);
        shadowOf(map).receiveResult(importIntent, shadowOf(importer.get()).getResultCode(), shadowOf(importer.get()).getResultIntent());
        assertTrue(map.isFinishing());
        returnToEditor(started);

        assertEquals("Portland, Oregon, USA", FormItCore.inst().nativeGetBuildingAddress());
        // The engine has the satellite layer and shows the map server's image for its centre.
        int layer = FormItCore.inst().nativeGetSatelliteImageLayerID();
        // A positive layer id means the import created a satellite layer; after removal the engine
        // reports -1.
        assertTrue(layer > 0);
        ImageLayerData data = FormItCore.inst().nativeGetImageLayerData(layer);
        assertEquals(45.5, data.mLatitude, 1e-6);
        waitFor(() -> wasCalled("nativeReloadLayer " + layer));
        // The layer's second fetch, on its own task, ends too.
        Thread.sleep(1000);
        waitFor(() -> true);
        android.graphics.Bitmap texture = android.graphics.BitmapFactory.decodeFile(FormItCore.inst().nativeGetImageLayerPath(0, layer));
        // The map server received the centre to six decimals and the default import zoom. The
        // query is also the failure message, so a mismatch shows it.
        assertTrue(TestFormitApp.MAPS.lastMapQuery, TestFormitApp.MAPS.lastMapQuery.startsWith(
                "center=45.500000,-122.600000&zoom=" + Config.DEFAULT_IMPORT_ZOOM_LEVEL + "&size="));
        // The same colour, within what a 16-bit decode keeps.
        java.awt.Color expected = MapsServer.colour(45.5, -122.6, Config.DEFAULT_IMPORT_ZOOM_LEVEL);
        int pixel = texture.getPixel(1, 1);
        // A 16-bit decode keeps 5 bits of red and blue, in steps of 8, so a channel can be up to 7
        // away from the server's colour. Each check allows less than 8.
        assertTrue(Math.abs(expected.getRed() - android.graphics.Color.red(pixel)) < 8
                && Math.abs(expected.getGreen() - android.graphics.Color.green(pixel)) < 8
                && Math.abs(expected.getBlue() - android.graphics.Color.blue(pixel)) < 8);

        // The map link opens the layer's place; the layer can be reloaded and removed.
        waitFor(() -> editor.findViewById(R.id.map_visible_button_layout).getVisibility() == View.VISIBLE);
        editor.findViewById(R.id.map_visible_button).performClick();
        // The map button's intent carries the layer's latitude as ll=45.5.
        assertTrue(shadowOf(editor).getNextStartedActivity().getDataString().contains("ll=45.5"));
        // Reload: the layer has its image, so the map button stays and nothing is fetched again.
        String query = TestFormitApp.MAPS.lastMapQuery;
        locationMenu(R.id.sketcheditor_reload_image);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.map_visible_button_layout).getVisibility());
        // == compares references, so this holds only if lastMapQuery still points to the same
        // string, meaning no new map request was made.
        assertTrue(query == TestFormitApp.MAPS.lastMapQuery);
        locationMenu(R.id.sketcheditor_remove_image);
        assertTrue(wasCalled("nativeRemoveSatelliteImageLayer"));
        assertEquals(-1, FormItCore.inst().nativeGetSatelliteImageLayerID());
        assertEquals(View.INVISIBLE, editor.findViewById(R.id.map_visible_button_layout).getVisibility());
    }

    @Test
    public void anImageFromTheDeviceBecomesAnImageLayer() throws Exception {
        openEditor();
        // A 64 by 32 PNG in the cache dir serves as the picked photo. Its width of 64 showing up
        // in the engine's image list proves the file was read.
        File photo = new File(editor.getCacheDir(), "site.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 32, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        popupItem(editor, R.id.toolbar_overflow_btn, R.id.sketcheditor_import_images);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The editor is paused before the pick result arrives and resumed after it, as Android
        // does when a picker returns.
        editorController.pause();
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        editorController.resume();
        waitFor(() -> wasCalled("nativeOnImportImage " + photo.getPath()));
        assertTrue(wasCalled("nativeOnFitToModelAndImagePressed"));
        assertEquals(64, FormItCore.inst().nativeGetAllImages()[0].mWidthInPixels);
    }

    @Test
    public void signedInTheNearestWeatherStationsShowAsPinsAndAPinShowsItsCharts() throws Exception {
        System.setProperty("gms.location", "45.52,-122.68");
        try {
            openEditor();
            openMap();
            // Signed out, a tapped pin asks for the sign-in first.
            MapActivity.googleMap.clickMarker(pin());
            // While signed out, the tap shows the sign-in alert; tapping the alert leads to the
            // page sign-in that CloudTest performs.
            assertEquals(View.VISIBLE, map.findViewById(R.id.login_alert).getVisibility());
            map.findViewById(R.id.login_alert).performClick();
            CloudTest.signInOnThePage();

            // The eight nearest stations around the device, nearest first, and the device's pin.
            waitFor(() -> MapActivity.googleMap.getMarkers().size() == 9);
            java.util.List<String> ids = new java.util.ArrayList<String>();
            // The first eight markers are stations, whose snippets hold station ids in distance
            // order; the ninth is the device's pin.
            for (Marker marker : MapActivity.googleMap.getMarkers().subList(0, 8)) {
                ids.add(marker.getSnippet());
            }
            assertEquals(java.util.List.of("1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008"), ids);
            // Six render ids match the six chart views and the six pager pages checked below.
            waitFor(() -> GetWeatherHandler.renderIds != null && GetWeatherHandler.renderIds.size() == 6);

            MapActivity.googleMap.clickMarker(MapActivity.googleMap.getMarkers().get(0));
            // Tapping the nearest station, then letting real time pass before polling for the
            // chart views.
            Thread.sleep(1200);
            waitFor(() -> ((ViewGroup) map.findViewById(R.id.webView_container)).getChildCount() == 6);
            ViewGroup first = (ViewGroup) ((ViewGroup) map.findViewById(R.id.webView_container)).getChildAt(0);
            assertEquals("Monthly Temperature", ((TextView) first.findViewById(R.id.chartDescription)).getText().toString());
            WeatherDialog dialog = (WeatherDialog) map.getSupportFragmentManager().findFragmentByTag("weatherDialog");
            assertTrue(dialog.getDialog().isShowing());
            assertEquals("1001", ((TextView) dialog.getView().findViewById(R.id.station_id)).getText().toString());
            assertEquals(6, WeatherDialog.mViewPager.getAdapter().getCount());
        } finally {
            System.clearProperty("gms.location");
        }
    }

    @Test
    public void signingInOnTheMapBeforeALocationFixSignsIn() throws Exception {
        openEditor();
        openMap();
        MapActivity.googleMap.clickMarker(pin());
        map.findViewById(R.id.login_alert).performClick();
        CloudTest.signInOnThePage();
        // The test passes once a token is stored, which shows sign-in completes even though no
        // location fix was set.
        waitFor(() -> com.evrinex.formIt.storage.OAuthTokenStorage.getTokenInfo() != null);
        waitFor(() -> true);
    }

    @Test
    public void searchingAnAddressSuggestsPlacesAndMovesThePin() throws Exception {
        openEditor();
        openMap();
        AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.search_view);
        assertEquals(map.getString(R.string.search), search.getHint().toString());
        search.requestFocus();
        // Robolectric's activity reports its focused view only when told.
        shadowOf(map).setCurrentFocus(search);
        search.setText("Par");
        // Typing "Par" yields two suggestions, in the order checked below.
        waitFor(() -> search.getAdapter().getCount() == 2);
        assertEquals("Paris, France", search.getAdapter().getItem(0));
        assertEquals("Parma, Italy", search.getAdapter().getItem(1));

        search.setText("Paris");
        // Done on the field moves the camera to Paris's latitude and puts the pin on its
        // longitude, both within 1e-4.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> Math.abs(MapActivity.googleMap.getCameraPosition().target.latitude - 48.8566) < 1e-4);
        assertEquals(2.3522, pin().getPosition().longitude, 1e-4);
    }
}
