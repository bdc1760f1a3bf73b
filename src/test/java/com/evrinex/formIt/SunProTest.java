/*
 * Exercises the editor's sun controls and the gated solar analysis. This covers the first-run
 * video offer, shadows, date, time, location from the map, and the trial, sign-in and purchase
 * paths that decide whether analysis may start. open builds the editor, closes the video offer and
 * opens the sun toolbar, so the tests that use it begin on that toolbar. Engine calls are checked
 * through the strings the shadow engine records for wasCalled, and engine callbacks are raised
 * through engine. The static flag SketchEditorActivity.solarAnalysisModeActive shows whether
 * analysis mode began.
 */
package com.evrinex.formIt;

import static com.evrinex.formIt.core.ShadowFormItCore.wasCalled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TimePicker;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.Entitlement;
import com.evrinex.formIt.ui.dialog.TryFormItProDialog;
import com.evrinex.formIt.ui.dialog.WatchVideoDialog;
import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SunProTest extends AppTest {

    private ActivityController<SketchEditorActivity> controller;
    private SketchEditorActivity editor;

    private void open() throws Exception {
        controller = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup();
        editor = controller.get();
        waitFor(() -> true);
        // The video offer of the first run is closed first.
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_cancel_btn).performClick();
        // Opening the sun toolbar makes the shadow, date and time controls reachable by id.
        editor.findViewById(R.id.toolbar_suncontrol_btn).performClick();
        waitFor(() -> true);
    }

    /**
     * Clicks a view of the editor by id, then calls waitFor with a condition that already holds.
     */
    private void tap(int id) throws Exception {
        editor.findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static AlertDialog alert() {
        // Casts the newest dialog, so a caller must have just opened an AlertDialog or the cast
        // fails.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theVideoIsOfferedOnTheFirstRunOnly() throws Exception {
        // Built without open so the first-run video offer is still showing.
        editor = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup().get();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof WatchVideoDialog && offer.isShowing());
        // Watching starts an ACTION_VIEW intent and closes the offer.
        offer.findViewById(R.id.watch_video_btn).performClick();
        Intent video = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertFalse(offer.isShowing());

        // A second editor shows no offer, and the activity's private preferences now hold
        // first_after_80 as false.
        Activity again = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup().get();
        assertFalse(ShadowDialog.getLatestDialog() instanceof WatchVideoDialog && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.getPreferences(Context.MODE_PRIVATE).getBoolean("first_after_80", true));
    }

    @Test
    public void shadowsSwitchTurnsShadowsOnAndEnablesTheDateAndTimeControls() throws Exception {
        open();
        CompoundButton shadows = (CompoundButton) editor.findViewById(R.id.toolbar_suncontrol_shadowstoggle);
        // Date, day slider, time and time slider stay disabled until shadows are on. Checking the
        // switch turns shadows on in the engine and enables all four.
        assertFalse(editor.findViewById(R.id.toolbar_suncontrol_date).isEnabled());
        shadows.setChecked(true);
        waitFor(() -> true);
        assertTrue(wasCalled("nativeSetShadowsActive true"));
        assertTrue(FormItCore.inst().nativeGetShadowsActive());
        for (int id : new int[] {R.id.toolbar_suncontrol_date, R.id.toolbar_suncontrol_dayslider,
                R.id.toolbar_suncontrol_time, R.id.toolbar_suncontrol_timeslider}) {
            assertTrue(editor.findViewById(id).isEnabled());
        }
    }

    @Test
    public void theDateDialogPresetsAndTheDaySliderSetTheDateYearFirst() throws Exception {
        open();
        // The solstice days depend on the year, so both expected days are asked of the engine for
        // the active year.
        int year = FormItCore.inst().nativeGetActiveSunSaveData().mSunLocationYear;
        tap(R.id.toolbar_suncontrol_date);
        AlertDialog dialog = alert();
        DatePicker picker = dialog.findViewById(R.id.date_picker);
        dialog.findViewById(R.id.june_solstice).performClick();
        // DatePicker months count from 0, so 5 is June and 11 is December. The engine stores
        // December as 12 and receives the date as year-month-day without zero padding.
        assertEquals(5, picker.getMonth());
        assertEquals(FormItCore.inst().nativeGetJuneSolstice(year).mDay, picker.getDayOfMonth());
        dialog.findViewById(R.id.dec_solstice).performClick();
        assertEquals(11, picker.getMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        int december = FormItCore.inst().nativeGetDecemberSolstice(year).mDay;
        assertTrue(wasCalled("nativeSetDate " + year + "-12-" + december));
        assertEquals(12, FormItCore.inst().nativeGetActiveSunSaveData().mSunLocationMonth);
        // Confirming the dialog also tells the engine that the light settings change has ended.
        assertTrue(wasCalled("nativeOnLigthSettingsChangesEnded"));

        // Day 31 after 1 January is 1 February.
        ((SeekBar) editor.findViewById(R.id.toolbar_suncontrol_dayslider)).setProgress(31);
        waitFor(() -> true);
        assertTrue(wasCalled("nativeSetDate " + year + "-2-1"));
    }

    @Test
    public void theTimeDialogAndSliderSetTheTimeAndDaylightSaving() throws Exception {
        open();
        double sunrise = FormItCore.inst().nativeGetSunRiseAndSet().mSunRise;
        tap(R.id.toolbar_suncontrol_time);
        AlertDialog dialog = alert();
        TimePicker picker = dialog.findViewById(R.id.timePicker);
        // 14:30 reaches the engine in decimal hours: 30 minutes is 0.50 of an hour, so the call
        // reads 14.50. The DST switch sends true, and the saved data stores it as 1.
        picker.setCurrentHour(14);
        picker.setCurrentMinute(30);
        ((Switch) dialog.findViewById(R.id.dst_switch)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertTrue(wasCalled("nativeSetTime 14.50"));
        assertTrue(wasCalled("nativeSetDST true"));
        assertEquals(1, FormItCore.inst().nativeGetActiveSunSaveData().mDSTEnabled);

        // The slider runs from the sunrise (0) to the sunset (1440) of when the toolbar opened.
        SeekBar slider = (SeekBar) editor.findViewById(R.id.toolbar_suncontrol_timeslider);
        // Progress 0 maps to the sunrise read when the toolbar opened; the 0.02 hour tolerance
        // allows about 1.2 minutes of rounding.
        slider.setProgress(0);
        waitFor(() -> true);
        assertEquals(sunrise, FormItCore.inst().nativeGetActiveSunSaveData().mSunLocationTime, 0.02);
    }

    @Test
    public void aLocationFromTheMapReachesTheEngineLongitudeFirst() throws Exception {
        open();
        popupItem(editor, R.id.toolbar_location_btn, R.id.sketcheditor_set_location);
        // The map's result is delivered while the editor is paused, as when coming back from
        // another activity.
        Intent map = shadowOf(editor).getNextStartedActivity();
        controller.pause();
        // LatLng takes latitude first, yet the engine call lists longitude then latitude with four
        // decimals; the saved latitude is still 48.85.
        shadowOf(editor).receiveResult(map, Activity.RESULT_OK,
                new Intent().putExtra(MapActivity.PARAM_SELECTED_LOCATION, new LatLng(48.85, 2.35)));
        controller.resume();
        waitFor(() -> wasCalled("nativeSetLocation 2.3500,48.8500"));
        assertEquals(48.85, FormItCore.inst().nativeGetActiveSunSaveData().mLatitude, 1e-9);
    }

    @Test
    public void solarAnalysisStaysBehindTheProCheckAndTheTrialIsRefused() throws Exception {
        open();
        // Signed out and without entitlements, the analysis button shows the trial offer, and
        // analysis mode does not start.
        tap(R.id.solaranalysis_btn);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof TryFormItProDialog);
        assertFalse(SketchEditorActivity.solarAnalysisModeActive);
        assertFalse(wasCalled("nativeOnSolarAnalysisModeStart"));

        // Try Pro for free: signed out, the user signs in, the entitlements are loaded (none)
        // and the sign-in server refuses the trial.
        offer.findViewById(R.id.try_pro_for_free).performClick();
        // Sign-in is completed on the page. The error toast and the entitlement load both follow
        // it, in either order.
        CloudTest.signInOnThePage();
        waitFor(() -> editor.getString(R.string.pro_trial_getting_error_toast).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> wasCalled("nativeLoadEntitlementsForCurrentUser"));
        assertFalse(Entitlement.userHasFormItProSubscription() || Entitlement.userHasFormItProTrialSubscription());
        // No trial: the engine is not asked for the reminder.
        assertFalse(wasCalled("nativeShouldShowTrialExpirationReminder 5"));

        // Tapping again still shows the offer, since nothing was granted.
        tap(R.id.solaranalysis_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TryFormItProDialog);
        assertFalse(SketchEditorActivity.solarAnalysisModeActive);
    }

    @Test
    public void aSignedInUsersEntitlementsAreLoadedWhenTheEditorOpens() throws Exception {
        Activity gallery = Robolectric.buildActivity(FormitNavigationDrawer.class).setup().get();
        waitFor(() -> !((BaseActivity) gallery).progressDialog.isShowing());
        // Signing in from the gallery, before any editor exists, loads no entitlements. They are
        // loaded once the editor opens.
        shadowOf(gallery).clickMenuItem(R.id.login_button);
        CloudTest.signInOnThePage();
        assertFalse(wasCalled("nativeLoadEntitlementsForCurrentUser"));
        open();
        waitFor(() -> wasCalled("nativeLoadEntitlementsForCurrentUser"));
        // The sign-in server grants nothing: analysis stays refused.
        tap(R.id.solaranalysis_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TryFormItProDialog);
        assertFalse(SketchEditorActivity.solarAnalysisModeActive);
    }

    @Test
    public void missingWeatherDataIsFetchedForTheSketchsPlaceOrSampleDataIsOffered() throws Exception {
        open();
        // Signed out: the analysis goes on with sample data, or the user leaves it.
        engine(adapter -> adapter.solarAnalysisWeatherDataNotAvailable());
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(editor.getString(R.string.title_sample_weather_data), shadowOf(alert()).getTitle());
        alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> wasCalled("nativeOnSolarAnalysisModeExit"));

        tap(R.id.solaranalysis_btn);
        // Signing in through the trial offer makes the same callback fetch data for the sketch
        // instead of offering samples.
        ShadowDialog.getLatestDialog().findViewById(R.id.try_pro_for_free).performClick();
        CloudTest.signInOnThePage();
        engine(adapter -> adapter.solarAnalysisWeatherDataNotAvailable());
        // The nearest station's data is saved for the sketch's place and the engine analyses again.
        waitFor(() -> wasCalled("nativeOnSolarAnalysisPressed"));
        // The file is named by the sketch's longitude and then latitude to two decimals, and it
        // holds the station id the test expects.
        File data = new File(editor.getFilesDir(), "WD_Lon_-122.42_Lat_37.78.json");
        assertEquals(3002, new JSONObject(new String(Files.readAllBytes(data.toPath()))).getInt("stationId"));
    }

    @Test
    public void buyingOpensThePurchaseScreenAndTheStoreAnswersUnpaid() throws Exception {
        open();
        tap(R.id.solaranalysis_btn);
        // The offer's buy button opens the purchase dialog, and buy now closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.try_pro_buyit).performClick();
        Dialog purchase = ShadowDialog.getLatestDialog();
        assertNotNull(purchase.findViewById(R.id.buy_formit_buynow));
        purchase.findViewById(R.id.buy_formit_buynow).performClick();
        waitFor(() -> !purchase.isShowing());
        // The store answers without a payment, so no subscription is granted, no toast is shown
        // and analysis stays refused.
        assertFalse(Entitlement.userHasFormItProSubscription());
        assertEquals(0, ShadowToast.shownToastCount());
        tap(R.id.solaranalysis_btn);
        assertFalse(SketchEditorActivity.solarAnalysisModeActive);
    }

    @Test
    public void entitlementBitsAreCheckedOneByOne() {
        // hasEntitlement tests a type against a bit mask. With 0x3 the trial type is found and
        // with 0x4 the full type is not. ENTITLEMENT_NONE is not found even in 0x7.
        assertTrue(Entitlement.Type.hasEntitlement(0x3, Entitlement.Type.ENTITLEMENT_FORMITPRO_TRIAL));
        assertFalse(Entitlement.Type.hasEntitlement(0x4, Entitlement.Type.ENTITLEMENT_FORMITPRO));
        assertFalse(Entitlement.Type.hasEntitlement(0x7, Entitlement.Type.ENTITLEMENT_NONE));
        // Without a trial the reminder answers false. The call is still recorded with the argument
        // 5, the form the trial test above checks was absent.
        assertFalse(FormItCore.inst().nativeShouldShowTrialExpirationReminder());
        assertTrue(wasCalled("nativeShouldShowTrialExpirationReminder 5"));
    }
}
