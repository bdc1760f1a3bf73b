/*
 * Drives the gallery and the sketch editor end to end against the NITROGEN and OXYGEN test
 * servers, covering sign-in and sign-out, sync in both directions, replay of offline renames and
 * deletes, downloads, OBJ import and export. A test creates sketches with sketch, starts an
 * activity through Robolectric, and signs in by passing the sign-in redirect to the app's web view
 * client. It then polls with waitFor, since sync and transfers finish on other threads.
 * NITROGEN.uploadGate holds uploads so a test can see the cloud badge mid-upload, and OXYGEN.clear
 * makes the server forget issued tokens. The helpers share the activity field, so they act on
 * whichever screen was started last.
 */
package com.evrinex.formIt;

import static com.evrinex.TestFormitApp.NITROGEN;
import static com.evrinex.TestFormitApp.OXYGEN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.nitorgen.model.NitrogenFile;
import com.evrinex.formIt.nitorgen.pending_operation.PendingOperationsManager;
import com.evrinex.formIt.nitorgen.service.NitrogenService;
import com.evrinex.formIt.nitorgen.service.NitrogenServiceClient;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingDelete;
import com.evrinex.formIt.nitorgen.pending_operation.operation.PendingRename;
import com.evrinex.formIt.storage.OAuthTokenStorage;
import com.evrinex.formIt.ui.navigationdrawer.FormitNavigationDrawer;
import com.evrinex.formIt.util.Config;
import com.evrinex.server.NitrogenServer;
import com.evrinex.server.OxygenServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class CloudTest extends AppTest {

    /**
     * The gallery's controller is kept so a test can pause and resume it; activity is whichever
     * screen the test is on, gallery or editor.
     */
    private ActivityController<FormitNavigationDrawer> gallery;
    private Activity activity;

    private void startGallery() throws Exception {
        gallery = Robolectric.buildActivity(FormitNavigationDrawer.class).setup();
        activity = gallery.get();
        // Tests start only once the gallery's progress dialog has closed, so the sketch list is
        // loaded.
        waitFor(() -> !((BaseActivity) activity).progressDialog.isShowing());
    }

    private void openEditor(String path) throws Exception {
        activity = Robolectric.buildActivity(SketchEditorActivity.class,
                new android.content.Intent().putExtra("PARAM_FILE_TO_OPEN", path)).setup().get();
        // One idle round lets the editor's posted start-up work run.
        waitFor(() -> true);
    }

    private void overflow(int item) {
        // Picks an item from the toolbar's overflow popup of the current activity.
        popupItem(activity, R.id.toolbar_overflow_btn, item);
    }

    /** In the browser's place: the sign-in page is opened and the user lands on where it sends them. */
    static void signInOnThePage() throws Exception {
        // The latest dialog must be the sign-in dialog, which holds the oxygen_webview page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.oxygen_webview);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        // OXYGEN.redirect turns the page's last loaded URL into the address it would send the user
        // to; handing that to the app's own WebViewClient through onPageStarted is how the app
        // sees the callback.
        String location = OXYGEN.redirect(shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageStarted(page, location, null);
        // The dialog closes once the app has handled the callback, whether sign-in worked or
        // failed.
        waitFor(() -> !dialog.isShowing());
    }

    private void signIn() throws Exception {
        // Tapping the login menu item opens the sign-in dialog that signInOnThePage completes.
        shadowOf(activity).clickMenuItem(R.id.login_button);
        signInOnThePage();
    }

    /** Sync now; a sync already running drops the request, so the user taps again until it is done. */
    private void syncNowUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Each poll taps refresh, sleeps 100 ms for the sync to start, then checks; waitFor's own
        // rounds add to that time.
        waitFor(() -> {
            shadowOf(activity).clickMenuItem(R.id.refresh_button);
            Thread.sleep(100);
            return done.call();
        });
    }

    /** Signs in while the server holds uploads, until the first sketch shows its cloud badge. */
    private ViewGroup signInWithTheUploadHeld() throws Exception {
        // A latch with count 1 holds uploads until countDown; callers release it and set it back
        // to null so later uploads are not held.
        NITROGEN.uploadGate = new CountDownLatch(1);
        signIn();
        // Child 0 of the grid is the first sketch's item, and its child 1 is the cloud badge.
        ViewGroup item = (ViewGroup) ((GridView) activity.findViewById(R.id.gridview)).getChildAt(0);
        waitFor(() -> item.getChildAt(1).getVisibility() == View.VISIBLE);
        return item;
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private List<String> cloudNames() {
        List<String> names = new ArrayList<String>();
        for (NitrogenServer.Item item : NITROGEN.items()) {
            names.add(item.name());
        }
        // Sorting by natural order keeps the comparisons independent of the server's listing
        // order.
        names.sort(null);
        return names;
    }

    @Test
    public void signingInStoresTheTokensShowsTheUserAndSignOutClearsThem() throws Exception {
        startGallery();
        signIn();
        assertTrue(OAuthTokenStorage.isUserSignedIn());
        assertEquals(OxygenServer.USER_ID, OAuthTokenStorage.getTokenInfo().userId);
        assertTrue(menu().findItem(R.id.user_data_button).isVisible());
        // The title is two spaces followed by the first and last name.
        assertEquals("  " + OxygenServer.FIRST_NAME + " " + OxygenServer.LAST_NAME,
                menu().findItem(R.id.user_data_button).getTitle().toString());
        assertFalse(menu().findItem(R.id.login_button).isVisible());

        shadowOf(activity).clickMenuItem(R.id.user_data_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle round lets the sign-out's main-thread work finish before the checks.
        waitFor(() -> true);
        assertNull(OAuthTokenStorage.getTokenInfo());
        assertTrue(ShadowFormItCore.wasCalled("nativeClearEntitlements"));
        assertTrue(menu().findItem(R.id.login_button).isVisible());
    }

    @Test
    public void aSignInAfterTheTokenIsRejectedOrFromAnotherCallbackFails() throws Exception {
        startGallery();
        shadowOf(activity).clickMenuItem(R.id.login_button);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.oxygen_webview);
        waitFor(() -> page.getVisibility() == View.VISIBLE);
        // The page was left too long: its request token is unknown and the page gives up.
        String location = OXYGEN.redirect(shadowOf(page).getLastLoadedUrl().replaceAll("oauth_token=[^&]*", "oauth_token=old"));
        shadowOf(page).getWebViewClient().onPageStarted(page, location, null);
        waitFor(() -> !dialog.isShowing());
        // startsWith allows text after the error_login string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.error_login)));
        assertNull(OAuthTokenStorage.getTokenInfo());
    }

    @Test
    public void anExpiredTokenOrSessionSignsOutAtTheNextSync() throws Exception {
        startGallery();
        signIn();
        Context prefsOwner = activity.getApplicationContext();
        // The token was saved two hours ago and lives one hour; the session lives a day.
        prefsOwner.getSharedPreferences("NitrousTokenPrefsFile", Context.MODE_PRIVATE).edit()
                .putLong("SaveDate", System.currentTimeMillis() - 2 * 3600 * 1000L).commit();
        assertTrue(OAuthTokenStorage.TokenExpired());
        assertFalse(OAuthTokenStorage.sessionHandlerExpired());

        // Pausing and resuming the gallery is what starts the next sync here.
        gallery.pause().resume();
        waitFor(() -> OAuthTokenStorage.getTokenInfo() == null);
        assertTrue(menu().findItem(R.id.login_button).isVisible());
    }

    @Test
    public void signingInSyncsUploadingLocalSketchesWithPreviewsAndImportingNewCloudOnes() throws Exception {
        String house = sketch("House", "1 Main Street");
        // Barn is saved, read into memory and deleted locally, so it exists only in the server's
        // FormIt folder.
        byte[] barn = Files.readAllBytes(new File(sketch("Barn", "2 Farm Road")).toPath());
        new File(Config.SAVE_FILE_LOCATION, "Barn.axm").delete();
        NITROGEN.put("FormIt", "Barn.axm", barn, System.currentTimeMillis());
        startGallery();
        // Saved while signed out, House waits to be uploaded.
        NitrogenServiceClient.get().requestUploadFile(house);
        // The sync after sign-in: the sketch being uploaded shows the cloud badge until its
        // upload ends.
        ViewGroup item = signInWithTheUploadHeld();
        // Releasing the gate lets the held upload finish; nulling it keeps later uploads from
        // being held.
        NITROGEN.uploadGate.countDown();
        NITROGEN.uploadGate = null;
        waitFor(() -> item.getChildAt(1).getVisibility() == View.GONE);
        // Both directions must finish: Barn downloaded with identical bytes and House uploaded
        // with identical bytes.
        waitFor(() -> new File(Config.SAVE_FILE_LOCATION, "Barn.axm").exists() && NITROGEN.file("House.axm") != null);
        assertArrayEquals(barn, Files.readAllBytes(new File(Config.SAVE_FILE_LOCATION, "Barn.axm").toPath()));
        assertArrayEquals(Files.readAllBytes(new File(house).toPath()), Files.readAllBytes(NITROGEN.file("House.axm").toPath()));
        // One preview is expected, from House, the one sketch uploaded here; the downloaded Barn
        // adds none.
        waitFor(() -> NITROGEN.previews.size() == 1);
        // The sorted names put the FormIt folder between the two sketch files.
        assertEquals(List.of("Barn.axm", "FormIt", "House.axm"), cloudNames());
        // House went up once: the next sync's upload comes after it.
        sketch("Shed", "");
        syncNowUntil(() -> NITROGEN.uploads.contains("Shed.axm"));
        assertEquals(List.of("House.axm", "Shed.axm"), NITROGEN.uploads);
    }

    @Test
    public void theCloudRejectingTheTokenSignsOutAndKeepsTheUploadPending() throws Exception {
        String house = sketch("House", "");
        startGallery();
        // An edited sketch's upload; the server forgets the token, as when it is revoked, while
        // the upload is on its way.
        NitrogenServiceClient.get().requestUploadFile(house);
        ViewGroup item = signInWithTheUploadHeld();
        // The token is forgotten while the upload is still held, so the upload meets a token the
        // server no longer knows.
        OXYGEN.clear();
        NITROGEN.uploadGate.countDown();
        NITROGEN.uploadGate = null;
        // Both the sign-out and the hidden badge are awaited in the same poll.
        waitFor(() -> OAuthTokenStorage.getTokenInfo() == null && item.getChildAt(1).getVisibility() == View.GONE);
        assertTrue(menu().findItem(R.id.login_button).isVisible());
        assertTrue(ShadowFormItCore.wasCalled("nativeClearEntitlements"));
        // After the failed upload, the pending-upload set in default preferences still holds
        // House's path.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getStringSet(NitrogenService.PREF_PENDING_TO_UPLOAD, null).contains(house));

        // Signed in again, the token is forgotten before Sync now, which is refused.
        signIn();
        OXYGEN.clear();
        // The refused sync is what clears the stored tokens here.
        syncNowUntil(() -> OAuthTokenStorage.getTokenInfo() == null);
    }

    @Test
    public void theSketchPropertiesShowAnUploadedSketchAsSynced() throws Exception {
        sketch("House", "");
        startGallery();
        signIn();
        waitFor(() -> NITROGEN.previews.size() == 1);
        ((GridView) activity.findViewById(R.id.gridview)).setItemChecked(0, true);
        waitFor(() -> true);
        activity.getWindow().getDecorView().findViewById(R.id.button_sketch_properties).performClick();
        TextView synced = (TextView) activity.findViewById(R.id.properties_palette_synced_to_cloud_detail);
        // The synced line shows the success message once the sketch's upload has been recorded.
        waitFor(() -> activity.getString(R.string.sync_to_cloud_msg_success).equals(synced.getText().toString()));
    }

    @Test
    public void aCloudCopyReplacesTheLocalOneOnlyWhenMoreThanFiveSecondsNewerOnAnExplicitSync() throws Exception {
        File near = new File(sketch("Near", "local"));
        File far = new File(sketch("Far", "local"));
        byte[] local = Files.readAllBytes(far.toPath());
        byte[] cloud = Files.readAllBytes(new File(sketch("Cloud", "cloud")).toPath());
        // Cloud is saved only to get bytes with a different address; its local file is deleted at
        // once.
        new File(Config.SAVE_FILE_LOCATION, "Cloud.axm").delete();
        // Near is exactly 5000 ms newer than its local file and Far is 5001 ms newer, one on each
        // side of the rule in the test's name.
        NITROGEN.put("FormIt", "Near.axm", cloud, near.lastModified() + 5000);
        NITROGEN.put("FormIt", "Far.axm", cloud, far.lastModified() + 5001);
        startGallery();
        signIn();
        // The sync after sign-in is not explicit: the local copies stay.
        Thread.sleep(500);
        waitFor(() -> true);
        assertArrayEquals(local, Files.readAllBytes(far.toPath()));

        // After the explicit sync Far holds the cloud bytes, while Near, only 5000 ms newer, keeps
        // its local ones.
        syncNowUntil(() -> java.util.Arrays.equals(cloud, Files.readAllBytes(far.toPath())));
        assertFalse(java.util.Arrays.equals(cloud, Files.readAllBytes(near.toPath())));
    }

    @Test
    public void renamesAndDeletesMadeOfflineAreReplayedInOrder() throws Exception {
        sketch("House", "");
        sketch("Shed", "");
        startGallery();
        signIn();
        waitFor(() -> cloudNames().equals(List.of("FormIt", "House.axm", "Shed.axm")));

        // As the gallery queues them: House renamed to Home and then deleted, and a rename of a
        // sketch that the cloud never had, which the replay counts as done.
        new File(Config.SAVE_FILE_LOCATION, "House.axm").delete();
        PendingOperationsManager.get().addOperation(new PendingRename("House.axm", "Home.axm"));
        PendingOperationsManager.get().addOperation(new PendingRename("Local.axm", "Other.axm"));
        PendingOperationsManager.get().addOperation(new PendingDelete(Config.SAVE_FILE_LOCATION + "/Home.axm"));
        // The replay is done when the PendingOperations database has no rows left.
        syncNowUntil(() -> pendingOperations(activity).isEmpty());
        // Only Shed is left beside the folder: House.axm is gone from the cloud, and neither
        // Home.axm nor Other.axm was created.
        waitFor(() -> cloudNames().equals(List.of("FormIt", "Shed.axm")));
    }

    @Test
    public void anOnDemandDownloadLandsInTheSaveFolderWithAToastOnlyWhenAsked() throws Exception {
        byte[] barn = Files.readAllBytes(new File(sketch("Barn", "2 Farm Road")).toPath());
        byte[] shed = Files.readAllBytes(new File(sketch("Shed", "3 Farm Road")).toPath());
        // The folder is emptied again, so only downloaded sketches are in it when the checks run.
        emptySaveFolder();
        // A plain web server offers the two sketches; any other address answers 404.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/models/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith("/Barn.axm") ? barn : path.endsWith("/Shed.axm") ? shed : null;
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        web.start();
        String models = "http://127.0.0.1:" + web.getAddress().getPort() + "/models/";
        // Requests are made only after the service client reports that it is connected.
        waitFor(() -> NitrogenServiceClient.get().isConnected());
        try {
            NitrogenServiceClient.get().requestDownloadFile(models + "Barn.axm", true);
            waitFor(() -> new File(Config.SAVE_FILE_LOCATION, "Barn.axm").exists());
            assertArrayEquals(barn, Files.readAllBytes(new File(Config.SAVE_FILE_LOCATION, "Barn.axm").toPath()));
            // The toast text is the success message with the URL appended directly after it.
            assertEquals("Download success!" + models + "Barn.axm", ShadowToast.getTextOfLatestToast());

            NitrogenServiceClient.get().requestDownloadFile(models + "Gone.axm", true);
            // Gone.axm answers 404 and Shed is requested without a toast, so the single toast
            // counted is Barn's.
            NitrogenServiceClient.get().requestDownloadFile(models + "Shed.axm", false);
            waitFor(() -> new File(Config.SAVE_FILE_LOCATION, "Shed.axm").exists());
            assertArrayEquals(shed, Files.readAllBytes(new File(Config.SAVE_FILE_LOCATION, "Shed.axm").toPath()));
            assertFalse(new File(Config.SAVE_FILE_LOCATION, "Gone.axm").exists());
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            // Stopping with a delay of 0 closes the server at once, even when an assertion failed.
            web.stop(0);
        }
    }

    /**
     * Returns the index of the first NitrogenFile with that name in the adapter, or -1.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NitrogenFile) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Opens the import picker from the overflow menu and the folder of that name in it. */
    private ListView openModels(Runnable signIn) throws Exception {
        overflow(R.id.sketcheditor_import_3d_models);
        // The sign-in step runs right after the menu tap, for the case where the picker first asks
        // the user to sign in.
        signIn.run();
        waitFor(() -> true);
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag("import 3D dialog");
        ListView list = picker.getView().findViewById(R.id.import_models_listview);
        // The Models folder row appears once the cloud listing arrives.
        waitFor(() -> row(list, "Models") >= 0);
        shadowOf(list).performItemClick(row(list, "Models"));
        // Three entries: the Models row followed by chair.obj and tower.obj, since notes.txt is
        // left out of the listing.
        waitFor(() -> list.getAdapter().getCount() == 3);
        return list;
    }

    /**
     * Checks and clicks the row, then presses the import button, found two parents up from the
     * list.
     */
    private void importModel(ListView list, String name) {
        list.setItemChecked(row(list, name), true);
        shadowOf(list).performItemClick(row(list, name));
        ((View) list.getParent().getParent()).findViewById(R.id.dialog_import_model_btn).performClick();
    }

    @Test
    public void importingAModelListsCloudObjFilesAndWarnsAboveFifteenMegabytes() throws Exception {
        NITROGEN.put("Models", "chair.obj", "o chair\nv 0 0 0\n".getBytes(), System.currentTimeMillis());
        NITROGEN.put("Models", "notes.txt", "x".getBytes(), System.currentTimeMillis());
        // tower.obj is 15 x 1024 x 1024 = 15,728,640 bytes of zeros, which is enough to bring up
        // the size warning.
        NITROGEN.put("Models", "tower.obj", new byte[15 * 1024 * 1024], System.currentTimeMillis());
        openEditor(sketch("House", ""));
        // Signed out: the sign-in comes first and the import goes on after it.
        ListView list = openModels(() -> {
            try {
                signInOnThePage();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Models", ((NitrogenFile) list.getAdapter().getItem(0)).getName());
        assertEquals(-1, row(list, "notes.txt"));
        importModel(list, "tower.obj");
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.import_obj_dialog_larger_obj_title), shadowOf(warning).getTitle());
        // Cancelling the warning must leave the OBJ unloaded.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(ShadowFormItCore.wasCalled("nativeLoadObjFile 1"));

        // No sign-in is needed this time, because the earlier session still holds.
        importModel(openModels(() -> { }), "chair.obj");
        waitFor(() -> ShadowFormItCore.wasCalled("nativeLoadObjFile 1"));
        assertTrue(ShadowFormItCore.wasCalled("nativeOnFitToModelPressed"));

        // A download that fails, here as the cloud forgets the sign-in, leaves nothing to import.
        list = openModels(() -> { });
        // The token is forgotten after the listing has loaded but before the import, so only the
        // download fails.
        OXYGEN.clear();
        importModel(list, "chair.obj");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().equals(
                activity.getString(R.string.import_obj_dialog_failed_to_load)));
        View picker = (View) list.getParent().getParent();
        // After the failure the import button is disabled and the progress bar hidden.
        assertFalse(picker.findViewById(R.id.dialog_import_model_btn).isEnabled());
        assertEquals(View.GONE, picker.findViewById(R.id.import_models_progressbar).getVisibility());
    }

    @Test
    public void exportingUploadsTheZippedObjToTheCloud() throws Exception {
        openEditor(sketch("House", ""));
        overflow(R.id.sketcheditor_save_object);
        // Exporting while signed out first asks for sign-in, which is completed on the page.
        signInOnThePage();
        // The success toast uses a custom view, so its text is read from custom_toast_textview.
        waitFor(() -> ShadowToast.getLatestToast() != null && activity.getString(R.string.object_export_success_msg).equals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.custom_toast_textview)).getText().toString()));
        assertNotNull(NITROGEN.file("House.zip"));
        // The sign-in in the editor also synced the sketch itself.
        waitFor(() -> NITROGEN.file("House.axm") != null);
        // ISO-8859-1 maps each byte to one character, so the zip's raw bytes can be searched for
        // the entry name House.obj, which zip headers store uncompressed.
        assertTrue(new String(Files.readAllBytes(NITROGEN.file("House.zip").toPath()), "ISO-8859-1").contains("House.obj"));
    }
}
