/*
 * Robolectric tests for the sketch gallery shown by the navigation drawer activity. Each test
 * writes sketch files with inherited helpers, calls start() so the first listing is finished, then
 * drives the grid, its selection buttons, dialogs and menus. It then checks files on disk,
 * preferences and engine values. start() must come after the files are written, because later
 * files appear only once a pause and resume relists the folder. The controller and launcher fields
 * are replaced on each start(), and grid() and names() always read through the current launcher.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.evrinex.FormitApp;
import com.evrinex.formIt.adapter.GalleryAdapter;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.nitorgen.service.NitrogenServiceClient;
import com.evrinex.formIt.storage.RestoreHelper;
import com.evrinex.formIt.ui.LoadingImageView;
import com.evrinex.formIt.ui.dialog.AboutDialog;
import com.evrinex.formIt.ui.help.HelpActivity;
import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;
import com.evrinex.formIt.util.Config;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class GalleryTest extends AppTest {

    /**
     * Kept so a test can drive later lifecycle steps (pause, resume, stop, destroy) on the same
     * activity that launcher points at.
     */
    private ActivityController<FormitNavigationDrawer> controller;
    private FormitNavigationDrawer launcher;

    /**
     * Runs the drawer activity through create, start and resume, then blocks until its progress
     * dialog is gone. Any test that reads the grid needs this, since the grid is filled only after
     * the first listing ends.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(FormitNavigationDrawer.class).setup();
        launcher = controller.get();
        waitFor(() -> !((BaseActivity) launcher).progressDialog.isShowing());
    }

    private GridView grid() {
        return (GridView) launcher.findViewById(R.id.gridview);
    }

    /**
     * Reads file names in adapter order, which is the sorted order the gallery shows. Because it
     * goes through grid() on every pass, it sees the adapter of whichever activity start() built
     * last.
     */
    private List<String> names() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            names.add(((GalleryAdapter.GalleryItem) grid().getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** The contextual action bar's button, as a person taps it. */
    private void tapSelectionButton(int id) {
        // The search starts at the window's decor view, so it reaches views outside the content
        // frame, such as the contextual action bar. Idling the main looper then runs whatever the
        // click posted.
        launcher.getWindow().getDecorView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startBootsTheEngineCopiesItsAssetsAndBindsTheCloudService() {
        // Both counters are read before setup, so the checks below compare changes and don't
        // depend on sessions that other tests started.
        int sessions = FlurryAgent.sessionsStarted;
        int ended = FlurryAgent.sessionsEnded;
        controller = Robolectric.buildActivity(FormitNavigationDrawer.class).setup();
        ShadowLooper.idleMainLooper();
        FormitApp app = FormitApp.get();

        assertEquals(Config.BASE_PATH, ShadowFormItCore.basePath());
        assertTrue(new File(app.getFilesDir(), "assets/engine.txt").isFile());
        assertTrue(new File(app.getFilesDir(), "assets/envmaps/default/envmap.txt").isFile());
        assertTrue(new File(app.getFilesDir(), "assets/crosshatches/crosshatch.txt").isFile());
        // Only the .nomedia marker may be in the external cache dir; any other entry fails the
        // length check.
        String[] cache = app.getExternalCacheDir().list();
        assertEquals(1, cache.length);
        assertEquals(".nomedia", cache[0]);
        assertEquals("com.evrinex.formIt.nitorgen.service.NitrogenService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(NitrogenServiceClient.get().isConnected());

        // One analytics session for the time the app is in the foreground.
        assertEquals(sessions + 1, FlurryAgent.sessionsStarted);
        // Pausing and stopping ends the session, and starting again opens a second one. One
        // activity thus gives two starts and one end.
        controller.pause().stop();
        assertEquals(ended + 1, FlurryAgent.sessionsEnded);
        controller.start();
        assertEquals(sessions + 2, FlurryAgent.sessionsStarted);
    }

    @Test
    public void progressShowsWhileTheEditorSaves() throws Exception {
        start();
        // The dialog is read only after the main looper has run, because the begin notice is
        // handled there.
        FormitApp.get().notifySaveBegin();
        ShadowLooper.idleMainLooper();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(FormitApp.AppState.SAVING, FormitApp.getAppState());

        FormitApp.get().notifySaveEnd();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());

        // A save that ends before its start is handled still ends.
        FormitApp.get().notifySaveBegin();
        // Both calls come before any idle, so the end is already queued when the begin is handled.
        // The state must still end on IDLE, and the newest dialog must not be left showing.
        FormitApp.get().notifySaveEnd();
        ShadowLooper.idleMainLooper();
        assertEquals(FormitApp.AppState.IDLE, FormitApp.getAppState());
        assertFalse(((ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void listsSketchesWithPreviewsAndFlagsUnreadableFiles() throws Exception {
        sketch("Tower", "1 Main St");
        sketch("annex", "2 Main St");
        start();
        // The unsupported-format notice stays hidden while every file reads as a sketch.
        assertEquals(View.GONE, launcher.findViewById(R.id.fileformatlablelayout).getVisibility());
        // "annex" comes before "Tower". A case-sensitive compare would put Tower first, because
        // upper-case letters sort before lower-case ones.
        assertEquals(List.of("annex", "Tower"), names());

        // The preview comes from the sketch file through the image loader.
        waitFor(() -> grid().getChildCount() == 2);
        // Each grid cell nests the LoadingImageView two groups down, and its inner ImageView
        // receives the decoded preview.
        final ImageView preview = ((LoadingImageView) ((ViewGroup) ((ViewGroup) grid().getChildAt(0)).getChildAt(0)).getChildAt(0)).getImageView();
        waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        // Polling for a BitmapDrawable first means the loader has finished before the 20-pixel
        // width is read.
        assertEquals(20, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // The file is written into the save folder while the gallery is already showing, so only a
        // later relisting can see it.
        try (FileWriter broken = new FileWriter(Config.SAVE_FILE_LOCATION + "/broken.axm")) {
            broken.write("not a sketch");
        }
        // Pause then resume triggers the relisting. The unreadable file still counts as an item,
        // so the grid grows to three and the notice appears.
        controller.pause().resume();
        waitFor(() -> names().size() == 3);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.fileformatlablelayout).getVisibility());
        launcher.findViewById(R.id.closecheck_unsupportlayout).performClick();
        assertEquals(View.GONE, launcher.findViewById(R.id.fileformatlablelayout).getVisibility());
    }

    @Test
    public void sortsByNameOrByDateAndKeepsTheChoice() throws Exception {
        // Saved a minute apart on the device's clock.
        sketch("b", "");
        // idleFor moves Robolectric's clock a minute between saves, so the files get distinct
        // times: b first, then a, then c.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        sketch("a", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        sketch("c", "");
        start();
        assertEquals(List.of("a", "b", "c"), names());

        // Navigation item 1 is date order, newest first: c (saved last), then a, then b. The
        // choice is stored as 1 under PREF_SELECTED_ORDER.
        launcher.getActionBar().setSelectedNavigationItem(1);
        waitFor(() -> names().equals(List.of("c", "a", "b")));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(launcher);
        assertEquals(1, prefs.getInt("PREF_SELECTED_ORDER", 0));

        // The next start keeps the date order.
        controller.pause().stop().destroy();
        // The new activity built after destroy reads the stored order, so the list comes back by
        // date without touching the navigation.
        start();
        assertEquals(List.of("c", "a", "b"), names());
    }

    @Test
    public void nameOrderIgnoresCaseAndDateOrderUsesTheModelsOwnDate() {
        GalleryAdapter adapter = new GalleryAdapter(FormitApp.getAppContext(), 200, 136, 5);
        // The file dates say the opposite of the model dates; the model dates count.
        adapter.addItem(new GalleryAdapter.GalleryItem("/b", "b", "", 3, 20, false));
        adapter.addItem(new GalleryAdapter.GalleryItem("/A", "A", "", 2, 10, false));
        adapter.addItem(new GalleryAdapter.GalleryItem("/c", "c", "", 1, 30, false));
        adapter.setSortType(GalleryAdapter.SORT_TYPE.NAME_ASC);
        adapter.notifyDataSetChanged();
        assertEquals("A b c", adapter.getItem(0).getFileName() + " " + adapter.getItem(1).getFileName() + " " + adapter.getItem(2).getFileName());
        // Newest first by the fifth constructor argument, 30, 20, 10, gives c, b, A. Sorting by
        // the fourth argument, 3, 2, 1, would have given b, A, c.
        adapter.setSortType(GalleryAdapter.SORT_TYPE.DATE_MODIFIED_DESC);
        adapter.notifyDataSetChanged();
        assertEquals("c b A", adapter.getItem(0).getFileName() + " " + adapter.getItem(1).getFileName() + " " + adapter.getItem(2).getFileName());
    }

    @Test
    public void aRefreshWithinTenSecondsOfTheLastWaitsForTheWindowToEnd() throws Exception {
        start();
        GalleryFragment gallery = (GalleryFragment) launcher.getFragmentManager().findFragmentById(R.id.content_frame);
        // The last listing was 9.5 seconds ago when a download finishes.
        ReflectionHelpers.setField(gallery, "lastGalleryUpdateTime", System.currentTimeMillis() - 9500);
        String path = sketch("Downloaded", "");
        // The download callback asks for a refresh, but 500 ms of the 10-second window remain. The
        // refresh therefore waits, and the grid is still empty 100 ms later.
        gallery.onDownloadSuccess(path, "formitsave://" + path);
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), names());

        // Half a second later the window has ended and the waiting refresh lists the sketch.
        Thread.sleep(500);
        // About 600 ms have now passed since the callback, which is beyond the 500 ms left in the
        // window.
        waitFor(() -> names().equals(List.of("Downloaded")));
    }

    @Test
    public void tappingASketchOpensItInTheEditor() throws Exception {
        String path = sketch("House", "");
        start();
        // A null view and id 0 are enough, because the click goes through the grid's item-click
        // listener for position 0, the only sketch.
        grid().performItemClick(null, 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SketchEditorActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(path, intent.getStringExtra("PARAM_FILE_TO_OPEN"));

        // The editor is built from the captured intent, as Android would start it, so it reads
        // PARAM_FILE_TO_OPEN and loads that model through the engine.
        SketchEditorActivity editor = Robolectric.buildActivity(SketchEditorActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("House", editor.getActionBarTitle());
        assertTrue(ShadowFormItCore.wasCalled("nativeLoadModel"));
    }

    @Test
    public void duplicateMakesANumberedCopyAndQueuesItsUpload() throws Exception {
        sketch("House", "5 Elm St");
        start();
        // Checking an item starts the selection mode whose buttons tapSelectionButton presses. The
        // idle lets that mode set up before the tap.
        grid().setItemChecked(0, true);
        ShadowLooper.idleMainLooper();
        tapSelectionButton(R.id.button_sketch_duplicate);

        // The copy is named with " copy 0" added and keeps the original's metadata, such as the
        // building address.
        File copy = new File(Config.SAVE_FILE_LOCATION, "House copy 0.axm");
        assertTrue(copy.isFile());
        assertEquals("5 Elm St", FormItCore.inst().nativeGetModelMetaData(copy.getPath()).mBuildingAddress);
        // The upload queue is a string set of file paths in the default preferences. Polling
        // allows for the write landing after the click returns.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(launcher)
                .getStringSet("PREF_PENDING_TO_UPLOAD", java.util.Collections.<String>emptySet()).contains(copy.getPath()));
        waitFor(() -> names().equals(List.of("House", "House copy 0")));
    }

    @Test
    public void renameRefusesBadNamesThenRenamesAndQueuesTheCloudRename() throws Exception {
        sketch("House", "");
        sketch("Barn", "");
        start();
        // indexOf is needed because name order puts House after Barn.
        grid().setItemChecked(names().indexOf("House"), true);
        ShadowLooper.idleMainLooper();
        tapSelectionButton(R.id.button_sketch_rename);

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.rename_sketch_edittext);
        Button rename = (Button) dialog.findViewById(R.id.dialog_rename_sketch_rename_btn);
        // Each bad name leaves an error on the field and keeps the dialog open. The first is a
        // name another sketch holds; the second contains a slash, which is put in for %s in the
        // message.
        name.setText("Barn");
        rename.performClick();
        assertEquals(launcher.getString(R.string.error_renaming_sketch_already_exists), name.getError().toString());
        name.setText("a/b");
        rename.performClick();
        assertEquals(launcher.getString(R.string.error_rename_invalid_char).replace("%s", "/"), name.getError().toString());
        assertTrue(dialog.isShowing());

        // A valid name closes the dialog, moves the file and queues one RENAME entry that holds
        // the old and new file names.
        name.setText("Villa");
        rename.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new File(Config.SAVE_FILE_LOCATION, "House.axm").exists());
        assertTrue(new File(Config.SAVE_FILE_LOCATION, "Villa.axm").isFile());
        assertEquals(List.of("{\"nameBefore\":\"House.axm\",\"nameAfter\":\"Villa.axm\",\"type\":\"RENAME\"}"),
                pendingOperations(launcher));
        waitFor(() -> names().equals(List.of("Barn", "Villa")));
    }

    @Test
    public void deleteAsksThenRemovesEverySelectedSketchAndQueuesTheCloudDeletes() throws Exception {
        sketch("A", "");
        sketch("B", "");
        sketch("C", "");
        start();
        // In name order, positions 0 and 2 are A and C, so B stays.
        grid().setItemChecked(0, true);
        grid().setItemChecked(2, true);
        ShadowLooper.idleMainLooper();
        tapSelectionButton(R.id.button_sketch_delete);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation text puts the number of selected sketches, 2, in place of %s.
        assertEquals(launcher.getString(R.string.msg_confirm_delete).replace("%s", "2"),
                ((TextView) dialog.findViewById(R.id.delete_sketch_textview)).getText().toString());
        dialog.findViewById(R.id.dialog_delete_sketch_delete_btn).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(new File(Config.SAVE_FILE_LOCATION, "A.axm").exists());
        assertTrue(new File(Config.SAVE_FILE_LOCATION, "B.axm").exists());
        assertFalse(new File(Config.SAVE_FILE_LOCATION, "C.axm").exists());
        List<String> queued = pendingOperations(launcher);
        assertEquals(2, queued.size());
        // The queue keeps selection order, so A's DELETE entry comes before C's.
        assertTrue(queued.get(0).contains("A.axm") && queued.get(0).contains("DELETE"));
        assertTrue(queued.get(1).contains("C.axm") && queued.get(1).contains("DELETE"));
        waitFor(() -> names().equals(List.of("B")));
    }

    @Test
    public void propertiesDrawerShowsTheSketchMetadata() throws Exception {
        sketch("House", "9 Oak Rd");
        // These setters act on the engine's current model, and the save below writes them into
        // House's file, so the drawer has areas to show.
        FormItCore.inst().nativeSetTargetBuildableArea(2000);
        FormItCore.inst().nativeSetTotalAreaOfSite(1000);
        FormItCore.inst().nativeSaveModel(Config.SAVE_FILE_LOCATION + "/House.axm", true, null, true, false);
        start();
        grid().setItemChecked(0, true);
        ShadowLooper.idleMainLooper();
        tapSelectionButton(R.id.button_sketch_properties);
        // The other fields are read only after this wait, which gives the drawer time to fill.
        waitFor(() -> !((TextView) launcher.findViewById(R.id.properties_palette_synced_to_cloud_detail)).getText().toString().isEmpty());

        assertEquals("House", text(R.id.properties_palette_name_detail));
        assertEquals("9 Oak Rd", text(R.id.properties_palette_location_detail));
        assertEquals("2000.0 sq ft", text(R.id.panel_material_palette_target_area_detail));
        assertEquals("1000.0 sq ft", text(R.id.properties_palette_site_area_detail));
        assertEquals("0.0", text(R.id.properties_palette_floor_area_ratio_detail));
        // With no one signed in, the conversion row shows the sign-in-required message.
        assertEquals(launcher.getString(R.string.revit_msg_sign_in_required), text(R.id.properties_palette_conversion_to_revit_detail));
    }

    private String text(int id) {
        return ((TextView) launcher.findViewById(id)).getText().toString();
    }

    @Test
    public void informationMenuOpensHelpLinksWhatsNewAndAbout() throws Exception {
        start();
        int[] items = { R.id.informationmenu_help, R.id.informationmenu_support, R.id.informationmenu_formitblog,
                R.id.informationmenu_whatsnew, R.id.informationmenu_about };
        List<Intent> started = new ArrayList<Intent>();
        // The popup is opened again for each item, because choosing an item closes it. Intents are
        // kept in item order, so each index below matches one entry of items.
        for (int item : items) {
            shadowOf(launcher).clickMenuItem(R.id.info_button);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            started.add(shadowOf(launcher).getNextStartedActivity());
        }
        assertEquals(HelpActivity.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("http://forums.example/support/", started.get(1).getDataString());
        assertEquals("http://blog.example/blog/", started.get(2).getDataString());
        assertEquals(WhatsNewActivity.class.getName(), started.get(3).getComponent().getClassName());
        // About opens a dialog rather than an activity, so nothing was started for it.
        assertNull(started.get(4));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AboutDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Building HelpActivity from the captured intent checks that the action-bar title follows
        // the pager: the first tab title at start, the third after moving to page 2.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started.get(0)).setup().get();
        String[] titles = help.getResources().getStringArray(R.array.help_tab_title_array);
        assertEquals(titles[0], help.getActionBar().getTitle());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                ((android.view.ViewGroup) help.findViewById(R.id.pager_indicator_container)).getChildAt(0);
        assertEquals(titles.length, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        assertEquals(titles[2], help.getActionBar().getTitle());
    }

    @Test
    public void aSketchLeftByACrashIsRestoredIntoItsFile() throws Exception {
        // A sketch whose name holds "r_" is no restore file.
        sketch("Floor_plan", "plan");
        String path = sketch("House", "old address");
        // The editor's restore source holds the newer state when the app dies.
        FormItCore.inst().nativeInitializeRestoreSource(RestoreHelper.FORMIT_ABSOLUTE_RESTORE_PREFIX);
        FormItCore.inst().nativeSetBuildingAddress("new address");
        FormItCore.inst().nativeSaveModel(path, true, null, true, true);
        start();

        // After start, House's file holds the new address and Floor_plan is listed unchanged. The
        // restore file, named by the model's uuid, is gone.
        assertEquals("new address", FormItCore.inst().nativeGetModelMetaData(path).mBuildingAddress);
        assertEquals(List.of("Floor_plan", "House"), names());
        assertEquals("plan", FormItCore.inst().nativeGetModelMetaData(Config.SAVE_FILE_LOCATION + "/Floor_plan.axm").mBuildingAddress);
        assertFalse(new File(RestoreHelper.FORMIT_ABSOLUTE_RESTORE_PREFIX + ShadowFormItCore.modelValue("uuid")).exists());
    }
}
