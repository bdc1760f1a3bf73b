/*
 * Drives the sketch editor's material palette through Robolectric and checks what reaches the
 * engine, as recorded calls and stored material data read back from ShadowFormItCore. Each UI test
 * opens SketchEditorActivity, opens the sliding drawer by touch and picks the materials tab before
 * it works the grid. Editing flows build each child activity from the intent the editor queued,
 * then pass results back by hand, one screen at a time. The main looper is paused, so every step
 * that posts work is followed by an idle. The last tests call the colour helpers, the crop view
 * and pending tasks directly, without the palette.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvatro.sketchbook.coloreditor.ColorUtil;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.core.nativeStructs.MaterialData;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.ui.panel.material_palette.edit.BaseEditMaterialActivity;
import com.evrinex.formIt.ui.panel.material_palette.edit.CustomSwitch;
import com.evrinex.formIt.ui.panel.material_palette.edit.EditMaterialColorActivity;
import com.evrinex.formIt.ui.panel.material_palette.edit.EditMaterialTextureActivity;
import com.evrinex.formIt.ui.panel.material_palette.edit.FormitSlidingDrawer;
import com.evrinex.formIt.ui.panel.material_palette.edit.cropview.CropMaterialTextureActivity;
import com.evrinex.formIt.ui.panel.material_palette.edit.cropview.CropRectangleView;
import com.evrinex.formIt.util.pendingTask.PendingTaskFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * A 960 by 600 dp landscape screen at mdpi, where one dp is one pixel, so the coordinates and
 * sizes the tests compute match layout units.
 */
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class MaterialTest extends AppTest {

    /**
     * Kept so returnResult can pause and resume the editor around a result.
     */
    private ActivityController<SketchEditorActivity> controller;
    private SketchEditorActivity editor;

    private void openEditor() {
        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out before the first lookup.
        controller = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup();
        editor = controller.get();
        idle(10);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by the given time and runs every task due by
        // then. Without it, posted UI and engine work would not have happened when a test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private FormitSlidingDrawer drawer() {
        return (FormitSlidingDrawer) editor.findViewById(R.id.SlidingDrawer);
    }

    /** A person taps the drawer's handle. */
    private void tapHandle() {
        View handle = editor.findViewById(R.id.slideHandleButton);
        // This is the handle's centre in its parent's coordinates; the events go to the drawer, so
        // it is the right point only when the handle is the drawer's direct child.
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = handle.getTop() + handle.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag, so the
        // drawer toggles.
        MotionEvent press = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent release = MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0);
        drawer().dispatchTouchEvent(press);
        drawer().dispatchTouchEvent(release);
        // A full second of idling lets whatever the drawer posts for opening or closing run before
        // callers read isOpened.
        idle(1000);
    }

    private GridView grid() {
        return (GridView) editor.findViewById(R.id.panel_material_palette_grid);
    }

    /**
     * Opening the drawer first makes the palette's views shown; the materials tab then fills the
     * grid.
     */
    private void openMaterials() {
        tapHandle();
        editor.findViewById(R.id.panel_material_palette_material_radio_btn).performClick();
        idle(100);
    }

    /**
     * Grid items are ObjectHistoryID values, and this returns the material number m_nObject at the
     * given position, for example 4 for the sketch's only material.
     */
    private int gridMaterial(int position) {
        return ((ObjectHistoryID) grid().getAdapter().getItem(position)).m_nObject;
    }

    /**
     * The request intent of the last child started through started(). returnResult needs it
     * because Robolectric matches a result to its request by that intent.
     */
    private Intent lastStarted;

    /** The activity the editor started, set up as Android would. */
    private <T extends Activity> T started(Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each start is seen once and
        // a second call returns the next intent or null.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        lastStarted = intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(10);
        return activity;
    }

    /** The activity's result goes back to the editor, which applies it when it shows again. */
    private void returnResult(Activity from) {
        // Pausing first puts the result between onPause and onResume, as Android delivers it.
        controller.pause();
        shadowOf(editor).receiveResult(lastStarted, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        controller.resume();
        idle(10);
    }

    /**
     * NATIVE graphics measure text with real fonts, so the tab labels get real line breaks for the
     * check below.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void thePanelOpensOnItsHandleAndSwitchesTabs() {
        openEditor();
        assertFalse(drawer().isOpened());
        tapHandle();
        assertTrue(drawer().isOpened());
        // Opening the drawer also tells the engine the palette is shown, with the argument true.
        assertTrue(ShadowFormItCore.wasCalled("nativeOnToggleMaterialsPalette true"));
        TextView title = (TextView) editor.findViewById(R.id.panel_material_palette_title_text);

        // Each tab's label breaks only between words.
        for (int id : new int[] { R.id.panel_material_palette_material_radio_btn, R.id.panel_material_palette_properties_radio_btn,
                R.id.panel_material_palette_building_program_radio_btn }) {
            RadioButton tab = (RadioButton) editor.findViewById(id);
            for (int line = 1; line < tab.getLineCount(); line++) {
                assertEquals(' ', tab.getText().charAt(tab.getLayout().getLineStart(line) - 1));
            }
        }
        // Each tab shows its own layout and title; choosing the properties tab must also hide the
        // materials layout.
        editor.findViewById(R.id.panel_material_palette_material_radio_btn).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panel_material_palette_materials_layout).getVisibility());
        assertEquals(editor.getString(R.string.label_material_palette_materials_title), title.getText().toString());
        editor.findViewById(R.id.panel_material_palette_properties_radio_btn).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panel_material_palette_properties_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.panel_material_palette_materials_layout).getVisibility());
        editor.findViewById(R.id.panel_material_palette_building_program_radio_btn).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panel_material_palette_building_program_layout).getVisibility());
        assertEquals(editor.getString(R.string.label_material_palette_building_program_title), title.getText().toString());

        // A second tap on the handle closes the drawer.
        tapHandle();
        assertFalse(drawer().isOpened());
    }

    @Test
    public void theSwitchShowsTheLibraryOrTheSketchsMaterials() {
        openEditor();
        openMaterials();
        // With the switch off, the grid lists the library's three materials.
        assertEquals(3, grid().getAdapter().getCount());
        ((CustomSwitch) editor.findViewById(R.id.panel_material_lib_sketch_switch)).setChecked(true);
        idle(10);
        // Once checked, the grid lists only the sketch's material, whose number is 4.
        assertEquals(1, grid().getAdapter().getCount());
        assertEquals(4, gridMaterial(0));
    }

    @Test
    public void tappingAMaterialAppliesIt() {
        openEditor();
        openMaterials();
        // Two columns, as the grid is sized, side by side.
        assertEquals(2, grid().getNumColumns());
        // The first cell's right edge is at or left of the second cell's left edge, so the cells
        // do not overlap.
        assertTrue(grid().getChildAt(0).getRight() <= grid().getChildAt(1).getLeft());
        // Outside edit mode a tap applies the material: position 1 is library material 2, which is
        // sent to the engine.
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        idle(10);
        assertTrue(ShadowFormItCore.wasCalled("nativeApplyMaterial 2"));
    }

    @Test
    public void addMakesAMaterialAndOpensItsEditor() {
        openEditor();
        openMaterials();
        editor.findViewById(R.id.panel_material_palette_add_material).performClick();
        idle(100);
        // The new material is the sketch's second, shown with the sketch's materials.
        assertEquals(2, grid().getAdapter().getCount());
        // The new material's editor is started at once, with material number 5.
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(BaseEditMaterialActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5, edit.getIntExtra(BaseEditMaterialActivity.MATERIAL_ID_KEY, -1));
        // The edit button reads done, so the palette is left in edit mode.
        assertEquals(editor.getString(R.string.panel_material_palette_edit_button_done),
                ((Button) editor.findViewById(R.id.panel_material_palette_edit_materials)).getText().toString());
    }

    @Test
    public void aLongPressOrEditModeOpensAnUnlockedMaterialsEditor() {
        openEditor();
        openMaterials();
        // A long press starts edit mode; library materials are locked, so none opens.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
        assertNull(shadowOf(editor).getNextStartedActivity());
        // The long press switches the edit button's label to done even though no editor opened.
        assertEquals(editor.getString(R.string.panel_material_palette_edit_button_done),
                ((Button) editor.findViewById(R.id.panel_material_palette_edit_materials)).getText().toString());

        // In edit mode a tap on a sketch material opens its editor.
        ((CustomSwitch) editor.findViewById(R.id.panel_material_lib_sketch_switch)).setChecked(true);
        idle(10);
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        // The started editor gets the material number and a flag saying the material belongs to
        // the sketch.
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(4, edit.getIntExtra(BaseEditMaterialActivity.MATERIAL_ID_KEY, -1));
        assertTrue(edit.getBooleanExtra(BaseEditMaterialActivity.IS_IN_SKETCH_KEY, false));

        // Done goes back to applying.
        editor.findViewById(R.id.panel_material_palette_edit_materials).performClick();
        // The same tap now applies material 4 and starts nothing.
        grid().performItemClick(grid().getChildAt(0), 0, 0);
        idle(10);
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(ShadowFormItCore.wasCalled("nativeApplyMaterial 4"));
    }

    /**
     * Shared setup for the editing tests: it shows the sketch's materials, long-presses material 4
     * and returns the BaseEditMaterialActivity built from the started intent. The palette stays in
     * edit mode afterwards.
     */
    private BaseEditMaterialActivity editSketchMaterial() {
        openEditor();
        openMaterials();
        ((CustomSwitch) editor.findViewById(R.id.panel_material_lib_sketch_switch)).setChecked(true);
        idle(10);
        grid().getOnItemLongClickListener().onItemLongClick(grid(), grid().getChildAt(0), 0, 0);
        return started(BaseEditMaterialActivity.class);
    }

    @Test
    public void aNewColourIsPickedAndSavedToTheMaterial() {
        BaseEditMaterialActivity base = editSketchMaterial();
        base.findViewById(R.id.material_edit_color_view).performClick();
        Intent colorIntent = shadowOf(base).getNextStartedActivity();
        // The colour editor receives the current colour; material 4 starts white.
        assertEquals(Color.WHITE, colorIntent.getIntExtra(BaseEditMaterialActivity.COLOR_PREVIOUS_RESULT, 0));
        EditMaterialColorActivity colors = Robolectric.buildActivity(EditMaterialColorActivity.class, colorIntent).setup().get();
        idle(10);

        // The red slider of the RGB panel, dragged to its start.
        ViewGroup editor = (ViewGroup) ((ViewGroup) colors.findViewById(R.id.color_view_group_layout)).getChildAt(0);
        // The local editor here is the RGB panel, not the sketch editor field. Its third child
        // holds the red slider as its first child.
        SeekBar red = (SeekBar) ((ViewGroup) editor.getChildAt(2)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        // Pressing and releasing at x 0 puts the slider at its minimum, so white 255,255,255
        // becomes 0,255,255, which is Color.CYAN, as the result asserts.
        red.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 5, 0));
        red.onTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 0, 5, 0));
        // Save closes the colour editor with RESULT_OK and the new colour.
        shadowOf(colors).clickMenuItem(R.id.material_color_edit_save);
        assertEquals(Activity.RESULT_OK, shadowOf(colors).getResultCode());
        assertEquals(Color.CYAN, shadowOf(colors).getResultIntent().getIntExtra(BaseEditMaterialActivity.COLOR_NEW_RESULT, 0));

        // The colour result is handed to the material editor by hand, with the intent that started
        // the colour editor. The material editor's save then sets its own result for the palette.
        shadowOf(base).receiveResult(colorIntent, Activity.RESULT_OK, shadowOf(colors).getResultIntent());
        shadowOf(base).clickMenuItem(R.id.material_save_menu);
        returnResult(base);
        // The engine gets each channel as a fraction of 255 with three decimals, in r,g,b,a order.
        // Cyan is 0,1,1 with full alpha, and the stored data holds 0 for red and 255 for green.
        assertTrue(ShadowFormItCore.wasCalled("nativeOnSetMaterialColor 4 0.000,1.000,1.000,1.000"));
        MaterialData data = ShadowFormItCore.materialData(new ObjectHistoryID(0, 4));
        assertEquals(0, data.mR);
        assertEquals(255, data.mG);
    }

    /** A JPEG of the given size. */
    private static File photo(File file, int width, int height) throws IOException {
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB bitmap compressed as JPEG at quality 90; only its size matters to the
            // tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void aCameraPhotoIsCroppedScaledAndSavedAsTheTexture() throws Exception {
        BaseEditMaterialActivity base = editSketchMaterial();
        base.findViewById(R.id.material_edit_texture_view).performClick();
        Intent textureIntent = shadowOf(base).getNextStartedActivity();
        // The controller is kept so the screen can be recreated below.
        ActivityController<EditMaterialTextureActivity> textureScreen = Robolectric.buildActivity(EditMaterialTextureActivity.class, textureIntent).setup();
        EditMaterialTextureActivity texture = textureScreen.get();

        // The camera writes its photo where it is asked to, while the system ends the screen
        // and makes it anew.
        shadowOf(texture).clickMenuItem(R.id.material_texture_fromcamera_menu);
        Intent camera = shadowOf(texture).getNextStartedActivity();
        // The camera request is an image capture whose output extra is a file Uri. The test writes
        // a 300 by 200 JPEG at that path, as the camera would.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        photo(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 200);
        // recreate() destroys the activity and builds a new one from its saved state, so the
        // result must reach a screen that still knows where the photo went.
        texture = textureScreen.recreate().get();
        shadowOf(texture).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // A new photo goes straight to cropping, with a new scale.
        Intent cropIntent = shadowOf(texture).getNextStartedActivity();
        assertTrue(cropIntent.getBooleanExtra(EditMaterialTextureActivity.SCALE_IS_NEW_KEY, false));
        CropMaterialTextureActivity crop = Robolectric.buildActivity(CropMaterialTextureActivity.class, cropIntent).setup().get();
        idle(10);
        ((EditText) crop.findViewById(R.id.cropViewWidthValue)).setText("8");
        // The height follows the width: the crop rectangle starts square, so a width of 8 gives
        // 8.0.
        assertEquals("8.0", ((EditText) crop.findViewById(R.id.cropViewHeightValue)).getText().toString());
        shadowOf(crop).clickMenuItem(R.id.material_texture_crop_menu);
        Intent cropped = shadowOf(crop).getResultIntent();
        // The crop reports success and returns a cropped file under the temp folder of
        // ShadowFormItCore.basePath(); decoding the file shows it is a readable image.
        assertTrue(cropped.getBooleanExtra(EditMaterialTextureActivity.OPERATION_RESULT_KEY, false));
        String croppedPath = cropped.getStringExtra("Texture");
        assertTrue(croppedPath.startsWith(new File(ShadowFormItCore.basePath(), "temp").getPath()));
        assertNotNull(BitmapFactory.decodeFile(croppedPath));

        // The crop result goes back to the texture screen, its save goes to the material editor,
        // and the editor's save goes to the palette, each by hand and in that order.
        shadowOf(texture).receiveResult(cropIntent, Activity.RESULT_OK, cropped);
        shadowOf(texture).clickMenuItem(R.id.material_texture_save_menu);
        shadowOf(base).receiveResult(textureIntent, Activity.RESULT_OK, shadowOf(texture).getResultIntent());
        shadowOf(base).clickMenuItem(R.id.material_save_menu);
        returnResult(base);
        // The engine gets material 4 with a texture size of 8.0 by 8.0, the width and height set
        // while cropping.
        assertTrue(ShadowFormItCore.wasCalled("nativeOnSetMaterialTexture 4 8.0x8.0"));
        assertNotNull(ShadowFormItCore.materialData(new ObjectHistoryID(0, 4)).mTextureImage);
    }

    /** The device's picture store, serving one picture. */
    public static class Pictures extends ContentProvider {
        /**
         * The field is static because Robolectric builds the provider itself; the test sets the
         * file before registering the provider.
         */
        static File picture;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every Uri opens the same file read-only, and the mode argument is not used.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * onCreate returns true so the provider counts as loaded. The other operations return null
         * or 0, and getType always answers JPEG.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aGalleryPictureBecomesTheTextureAndRemovingItClearsIt() throws Exception {
        Pictures.picture = photo(File.createTempFile("picked", ".jpg"), 120, 60);
        Robolectric.setupContentProvider(Pictures.class, "media");
        // The texture screen starts with no texture.
        EditMaterialTextureActivity texture = Robolectric.buildActivity(EditMaterialTextureActivity.class,
                new Intent().putExtra(EditMaterialTextureActivity.BITMAP_PRESENT_KEY, false)).setup().get();

        shadowOf(texture).clickMenuItem(R.id.material_texture_fromgallery_menu);
        Intent pick = shadowOf(texture).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answers with a content Uri; Pictures serves the same file whatever its path
        // says.
        shadowOf(texture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent cropIntent = shadowOf(texture).getNextStartedActivity();
        // The crop screen gets a file path, and decoding it gives width 120, so the picture was
        // copied out of the provider into a file.
        String copy = cropIntent.getStringExtra(EditMaterialTextureActivity.IMAGE_PATH_KEY);
        assertEquals(120, BitmapFactory.decodeFile(copy).getWidth());

        // Delete asks for confirmation, and the positive button removes the texture.
        shadowOf(texture).clickMenuItem(R.id.material_texture_delete_menu);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        shadowOf(texture).clickMenuItem(R.id.material_texture_save_menu);
        // The default passed to getBooleanExtra is true, so the assert fails unless the result
        // explicitly says there is no texture.
        assertFalse(shadowOf(texture).getResultIntent().getBooleanExtra(EditMaterialTextureActivity.BITMAP_PRESENT_KEY, true));
    }

    @Test
    public void duplicateAndDeleteReachTheEngineAndAddToLibraryStaysHidden() {
        BaseEditMaterialActivity base = editSketchMaterial();
        // A sketch material's editor has no add-to-library item at all, so findItem returns null.
        assertNull(shadowOf(base).getOptionsMenu().findItem(R.id.material_add_to_library_menu));
        shadowOf(base).clickMenuItem(R.id.material_duplicate_menu);
        returnResult(base);
        assertTrue(ShadowFormItCore.wasCalled("nativeOnMaterialCopy 4"));
        // Duplicating material 4 puts a second sketch material in the grid.
        assertEquals(2, grid().getAdapter().getCount());

        // The palette is still in edit mode from the long press, so tapping the copy opens its
        // editor.
        grid().performItemClick(grid().getChildAt(1), 1, 1);
        BaseEditMaterialActivity second = started(BaseEditMaterialActivity.class);
        shadowOf(second).clickMenuItem(R.id.material_delete_menu);
        returnResult(second);
        // The copy is material 5; deleting it brings the grid back to one material.
        assertTrue(ShadowFormItCore.wasCalled("nativeOnMaterialDeleted 5"));
        idle(10);
        assertEquals(1, grid().getAdapter().getCount());
    }

    @Test
    public void colourConversionsMatchTheSlidersRanges() {
        float[] hsl = new float[3];
        // HSL comes out as hue in degrees and saturation and lightness in percent, so pure red is
        // 0, 100, 50.
        ColorUtil.RGBToHSL(255, 0, 0, hsl);
        assertEquals(0f, hsl[0], 0.01);
        assertEquals(100f, hsl[1], 0.01);
        assertEquals(50f, hsl[2], 0.01);
        // Teal has a hue of 180 within 0.5 degrees, and converting it back gives the same colour.
        ColorUtil.RGBToHSL(0, 128, 128, hsl);
        assertEquals(180f, hsl[0], 0.5);
        assertEquals(ColorUtil.rgb(0, 128, 128), ColorUtil.HSLToColor(hsl));
        assertEquals(Color.BLUE, ColorUtil.HSLToColor(new float[] { 240, 100, 50 }));
        // Lightness 100 gives white whatever the hue and saturation.
        assertEquals(Color.WHITE, ColorUtil.HSLToColor(new float[] { 17, 40, 100 }));
        // green() takes bits 8 to 15, here 0x12.
        assertEquals(0x12, ColorUtil.green(ColorUtil.rgb(0xAB, 0x12, 0xEF)));
    }

    @Test
    public void setMaterialColorSplitsTheChannels() {
        // 0x80FF0000 splits into alpha 0x80 = 128, red 255, green 0 and blue 0. Since 128 / 255 ≈
        // 0.502, the call reads 1.000,0.000,0.000,0.502, with alpha last.
        FormItCore.inst().setMaterialColor(true, 0, 4, 0x80FF0000);
        assertTrue(ShadowFormItCore.wasCalled("nativeOnSetMaterialColor 4 1.000,0.000,0.000,0.502"));
    }

    @Test
    public void theCropRectangleStartsCentredSquareAndItsCornersFollowDrags() {
        CropRectangleView view = new CropRectangleView(editorContext(), null);
        // The view is measured at exactly 800 wide and 700 high, with no layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        // The width of the corner handle drawable, which is added to the side and used to offset
        // the corners.
        int corner = BitmapFactory.decodeResource(view.getResources(), R.drawable.top_left).getWidth();
        // The side is the height divided by 1.75, plus one corner width: 700 / 1.75 = 400, so the
        // side is 400 + corner.
        float side = 700 / 1.75f + corner;
        assertEquals(side, view.getCurrWidth(), 0.01);
        assertEquals(side, view.getCurrHeight(), 0.01);
        Point topLeft = view.points[0];
        // The rectangle is centred on (400, 350). Its top-left corner is half a side above and
        // left of that centre, cast to int, then moved back by corner / 2.
        assertEquals((int) (700 / 2 - side / 2) - corner / 2, topLeft.y);
        assertEquals((int) (800 / 2 - side / 2) - corner / 2, topLeft.x);
        // getCornersOfRectangle starts with the same top-left corner.
        assertEquals(topLeft.x, view.getCornersOfRectangle().get(0).getX());
    }

    private static android.content.Context editorContext() {
        // The app's context, so the view can be built without an activity.
        return com.evrinex.FormitApp.getAppContext();
    }

    @Test
    public void eachMaterialOperationCallsItsEngineFunction() {
        openEditor();
        // Each case pairs a pending task for material 4 with the engine call it should make. The
        // colour edit also takes the new colour 0xFF00FF00 and the previous one.
        Object[][] cases = {
            { PendingTaskFactory.build(editor, 0, 4, true, 0xFF00FF00, Color.WHITE, PendingTaskFactory.MaterialOp.MATERIAL_COLOR_EDIT),
              "nativeOnSetMaterialColor 4 0.000,1.000,0.000,1.000" },
            { PendingTaskFactory.build(editor, 0, 4, true, PendingTaskFactory.MaterialOp.MATERIAL_DUPLICATE), "nativeOnMaterialCopy 4" },
            { PendingTaskFactory.build(editor, 0, 4, true, PendingTaskFactory.MaterialOp.MATERIAL_ADD_TO_LIBRARY), "nativeOnAddToLibrary 4" },
            { PendingTaskFactory.build(editor, 0, 4, true, PendingTaskFactory.MaterialOp.MATERIAL_DELETE), "nativeOnMaterialDeleted 4" },
        };
        for (Object[] c : cases) {
            ((com.evrinex.formIt.util.pendingTask.IPendingTask) c[0]).execute();
            // Idling after execute lets posted work reach the engine before the check.
            idle(10);
            // The expected call is the assert's message, so a failure names the case.
            assertTrue(c[1].toString(), ShadowFormItCore.wasCalled(c[1].toString()));
        }
    }
}
