/*
 * Drives the sketch editor through its save paths: leaving with changes, saving as a copy, the
 * autosave kept for restore, renaming from the action bar, exporting the frame as a picture and
 * sending it by email. Each test first calls open, which builds and resumes the activity and then
 * runs the main looper briefly. The controller that open keeps lets a test pause, resume or
 * recreate that same activity later. Dialog buttons are reached through the fragment tagged
 * SaveDialog, and what was written is read back through FormItCore and its shadow.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evrinex.FormitApp;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.storage.RestoreHelper;
import com.evrinex.formIt.util.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Every test here runs on a 960 by 600 dp landscape screen at mdpi density, so the editor's
 * layouts and toolbar resolve for that configuration.
 */
@org.robolectric.annotation.Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class SaveTest extends AppTest {

    /**
     * Kept so a test can move the same activity through pause, resume and recreate after open.
     */
    private ActivityController<SketchEditorActivity> controller;
    /**
     * Must be read again from controller after recreate, because a recreated activity is a new
     * instance.
     */
    private SketchEditorActivity editor;

    /**
     * setup runs create, start and resume, and the idle after it lets work the editor posts while
     * starting run before the test looks at it.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(SketchEditorActivity.class, intent).setup();
        editor = controller.get();
        idle();
    }

    private static void idle() {
        // Advances the main looper's clock by 10 ms and runs every task due by then; work delayed
        // further stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private View saveDialogButton(int id) {
        // The save question is a DialogFragment found by its tag on the current editor. If the
        // question isn't showing, the lookup returns null and the test fails on getView.
        DialogFragment dialog = (DialogFragment) editor.getFragmentManager().findFragmentByTag("SaveDialog");
        return dialog.getView().findViewById(id);
    }

    private void overflow(int item) {
        // Passes the editor's overflow button and the wanted menu item to popupItem.
        popupItem(editor, R.id.toolbar_overflow_btn, item);
    }

    @Test
    public void backWithChangesAsksAndSavesTheSketchWithItsPreview() throws Exception {
        open(new Intent());
        // Editing through the shadow engine marks the new sketch as changed, and the pause and
        // resume that follow leave a restore file named by the model's uuid.
        ShadowFormItCore.edit();
        controller.pause().resume();
        idle();
        File restore = new File(RestoreHelper.FORMIT_ABSOLUTE_RESTORE_PREFIX + ShadowFormItCore.modelValue("uuid"));
        assertTrue(restore.exists());
        // With changes pending, back does not finish at once but shows the save question.
        editor.onBackPressed();
        idle();
        // A new sketch can't be saved as a copy.
        assertEquals(View.GONE, saveDialogButton(R.id.button_save_a_copy).getVisibility());
        assertEquals(View.VISIBLE, saveDialogButton(R.id.button_do_not_save).getVisibility());

        // Saving runs until the activity finishes, so the test waits on isFinishing rather than on
        // a fixed idle.
        saveDialogButton(R.id.button_save).performClick();
        waitFor(() -> editor.isFinishing());
        // The progress showed while saving, and is gone.
        assertTrue(ShadowDialog.getShownDialogs().contains(((BaseActivity) editor).progressDialog));
        assertFalse(((BaseActivity) editor).progressDialog.isShowing());
        assertEquals(FormitApp.AppState.IDLE, FormitApp.getAppState());
        // A new sketch gets the default name, here Sketch 0, in the save folder, and that full
        // path goes back to the caller as RESULT_PARAM_ACTIVE_SKETCH.
        String path = Config.SAVE_FILE_LOCATION + "/Sketch 0.axm";
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(path, shadowOf(editor).getResultIntent().getStringExtra("RESULT_PARAM_ACTIVE_SKETCH"));
        // A normal save leaves nothing to restore.
        assertFalse(restore.exists());
        // The saved file carries a preview image whose decoded width equals Config.IMAGE_WIDTH.
        byte[] preview = FormItCore.inst().nativeGetPreviewImage(path);
        assertEquals(Config.IMAGE_WIDTH, BitmapFactory.decodeByteArray(preview, 0, preview.length).getWidth());
    }

    @Test
    public void anOpenSketchCanBeSavedAsACopy() throws Exception {
        // The House sketch is stored with the building address old, so after the copy the two
        // files can be told apart by address.
        String path = sketch("House", "old");
        open(new Intent().putExtra("PARAM_FILE_TO_OPEN", path));
        // Changing the address marks the opened sketch as changed, which makes back ask the
        // question.
        FormItCore.inst().nativeSetBuildingAddress("new");
        editor.onBackPressed();
        idle();
        assertEquals(View.VISIBLE, saveDialogButton(R.id.button_save_a_copy).getVisibility());

        // The copy goes to a new file with the default name, while the opened file on disk keeps
        // its old address.
        saveDialogButton(R.id.button_save_a_copy).performClick();
        waitFor(() -> editor.isFinishing());
        String copy = Config.SAVE_FILE_LOCATION + "/Sketch 0.axm";
        assertEquals(copy, shadowOf(editor).getResultIntent().getStringExtra("RESULT_PARAM_ACTIVE_SKETCH"));
        assertEquals("new", FormItCore.inst().nativeGetModelMetaData(copy).mBuildingAddress);
        assertEquals("old", FormItCore.inst().nativeGetModelMetaData(path).mBuildingAddress);
    }

    @Test
    public void editsAreAutosavedForRestoreAndDroppedWithoutSaving() throws Exception {
        String path = sketch("House", "old");
        open(new Intent().putExtra("PARAM_FILE_TO_OPEN", path));
        // A saved sketch that was just opened has no restore file yet.
        File restore = new File(RestoreHelper.FORMIT_ABSOLUTE_RESTORE_PREFIX + ShadowFormItCore.modelValue("uuid"));
        assertFalse(restore.exists());

        FormItCore.inst().nativeSetBuildingAddress("unsaved");
        // Pausing autosaves the edit into the restore file, not into the sketch. The restore file
        // then reads unsaved while the sketch still reads old.
        controller.pause();
        idle();
        assertTrue(ShadowFormItCore.wasCalled("nativeSaveModel(autosave)"));
        assertEquals("unsaved", FormItCore.inst().nativeGetModelMetaData(restore.getPath()).mBuildingAddress);
        controller.resume();

        editor.onBackPressed();
        idle();
        // The question stays across a rotation.
        controller.recreate();
        // recreate builds a new activity, so the field is read again; the SaveDialog fragment
        // comes back on that new activity.
        editor = controller.get();
        idle();
        // Leaving without saving finishes with RESULT_CANCELED, deletes the restore file and keeps
        // the sketch's old address.
        saveDialogButton(R.id.button_do_not_save).performClick();
        idle();
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertFalse(restore.exists());
        assertEquals("old", FormItCore.inst().nativeGetModelMetaData(path).mBuildingAddress);
    }

    @Test
    public void theNameInTheActionBarRenamesTheSketch() throws Exception {
        String path = sketch("House", "");
        // A second sketch exists so that renaming to its name runs into a clash.
        sketch("Barn", "");
        open(new Intent().putExtra("PARAM_FILE_TO_OPEN", path));
        EditText name = (EditText) editor.getActionBar().getCustomView().findViewById(R.id.action_bar_edit_file_name);
        assertEquals("House", name.getText().toString());

        name.setText("Barn");
        // IME_ACTION_DONE commits the typed name. A name that is already taken shows the error
        // toast and puts the old name back in the field.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(editor.getString(R.string.error_renaming_sketch_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals("House", name.getText().toString());

        name.setText("Villa");
        // A free name renames the file on disk and updates the action bar title. It also records
        // one pending RENAME operation whose before and after names include the .axm extension.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Villa", editor.getActionBarTitle());
        assertTrue(new File(Config.SAVE_FILE_LOCATION, "Villa.axm").isFile());
        assertFalse(new File(path).exists());
        assertEquals(List.of("{\"nameBefore\":\"House.axm\",\"nameAfter\":\"Villa.axm\",\"type\":\"RENAME\"}"),
                pendingOperations(editor));
    }

    @Test
    public void saveImageStoresTheFrameInThePictures() throws Exception {
        open(new Intent());
        overflow(R.id.sketcheditor_save_image);
        // The progress dialog shows while the picture is made and is hidden by the time the toast
        // appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowDialog.getShownDialogs().contains(((BaseActivity) editor).progressDialog));
        assertFalse(((BaseActivity) editor).progressDialog.isShowing());

        ShadowContentResolver resolver = shadowOf(editor.getContentResolver());
        // The first insert into the content resolver is the picture. It targets the external
        // images collection and takes the sketch's name with a .png extension, so a new sketch
        // gives Sketch 0.png.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("Sketch 0.png", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(editor.getString(R.string.image_saved_to_gallery), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailAttachesAScreenshotWithTheSubjectAndBody() throws Exception {
        open(new Intent());
        overflow(R.id.sketcheditor_email);
        // The app state going back to IDLE marks the end of the screenshot work, so the chooser is
        // read only after it.
        waitFor(() -> FormitApp.getAppState() == FormitApp.AppState.IDLE);

        Intent chooser = shadowOf(editor).getNextStartedActivity();
        // The started activity is a chooser, and the send intent it offers is held in its
        // EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(editor.getString(R.string.email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(editor.getString(R.string.email_body), email.getStringExtra(Intent.EXTRA_TEXT));
        // The attached stream's path names the screenshot file.
        File screenshot = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Config.SKETCH_SCREENSHOT_NAME, screenshot.getName());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size without decoding pixels. The width must be
        // positive and no larger than Config.EMAIL_SCREENSHOT_WIDTH.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(screenshot.getPath(), size);
        assertTrue(size.outWidth > 0 && size.outWidth <= Config.EMAIL_SCREENSHOT_WIDTH);
    }
}
