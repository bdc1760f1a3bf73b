package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.FormitApp;
import com.evrinex.firefly.ESTextureLoader;
import com.evrinex.firefly.RenderCapabilities;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.ui.menu.ContextualRadialMenu;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.panel.material_palette.LevelSelectionActivity;
import com.evrinex.formIt.ui.panel.material_palette.edit.FormitSlidingDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@org.robolectric.annotation.Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class EditorTest extends AppTest {

    /**
     * Set by open() and read by every helper, so a test must call open() before it touches, clicks
     * or asks for the view.
     */
    private SketchEditorActivity editor;

    private SketchEditorActivity open(Intent intent) throws Exception {
        // setup() takes the activity through create, start, resume and visible, so its layout and
        // options menu exist before the looper is idled.
        editor = Robolectric.buildActivity(SketchEditorActivity.class, intent).setup().get();
        // Runs main-looper work that was posted during setup, so the engine calls made there are
        // recorded before the test checks them.
        idle(10);
        return editor;
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due, including delayed gesture callbacks.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private EditorView view() {
        // The 3D editor view is taken to be the first child of main_content_view; the radial menu
        // is added later as a sibling, which radialMenu() looks for.
        return (EditorView) ((ViewGroup) editor.findViewById(R.id.main_content_view)).getChildAt(0);
    }

    /**
     * Matches a whole recorded call string exactly, so arguments must be written in the same
     * format the recorder uses, for example "nativeOnTouchBegan 100,200".
     */
    private static boolean called(String call) {
        return ShadowFormItCore.calls.contains(call);
    }

    private void touch(int action, float x, float y, long downTime) {
        // Every event of one gesture shares downTime while eventTime is the current clock, so
        // DOWN, MOVE and UP are seen as a single gesture; the meta state is 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view().dispatchTouchEvent(event);
        // Dispatch runs synchronously, so the event can go back to the pool straight after it is
        // delivered.
        event.recycle();
    }

    /** A person's tap on the 3D view. */
    private void tap(float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, down);
        touch(MotionEvent.ACTION_UP, x, y, down);
        // Idles well past the double-tap window, so a tap that the view holds back in case a
        // second tap follows is reported before the caller checks.
        idle(500);
    }

    /** The text of the tooltip on screen, or null. */
    private static String tooltip() {
        Toast toast = ShadowToast.getLatestToast();
        // Gives null both when no toast was ever shown and when the latest one was cancelled,
        // which is how a removed tool's tooltip appears.
        return toast == null || shadowOf(toast).isCancelled() ? null
                : ((TextView) toast.getView().findViewById(R.id.custom_toast_textview)).getText().toString();
    }

    private void click(int id) {
        editor.findViewById(id).performClick();
        idle(10);
    }

    private ContextualRadialMenu radialMenu() {
        // Walks every child of the content view, because the menu's index among them is not fixed.
        ViewGroup content = (ViewGroup) editor.findViewById(R.id.main_content_view);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ContextualRadialMenu) {
                return (ContextualRadialMenu) content.getChildAt(i);
            }
        }
        return null;
    }

    /** A long press on the 3D view, where the engine offers the given options. */
    private ContextualRadialMenu longPress(int... options) {
        // Always passes ten slots; the given options fill the front and the rest stay 0, so more
        // than ten options makes arraycopy throw.
        int[] all = new int[10];
        System.arraycopy(options, 0, all, 0, options.length);
        ShadowFormItCore.contextMenuOptions = all;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 300, 200, down);
        // Holding for one second is well past the platform long-press timeout, so the long press
        // fires before the finger lifts.
        idle(1000);
        touch(MotionEvent.ACTION_UP, 300, 200, down);
        // Lets the menu that the long press adds be attached before it is looked up; the result is
        // null if no menu appeared.
        idle(10);
        return radialMenu();
    }

    private static List<BaseMenuButton> buttons(ContextualRadialMenu menu) {
        List<BaseMenuButton> buttons = new ArrayList<BaseMenuButton>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Every child of the menu is cast, so this assumes the menu holds only buttons; empty
            // slots add no child.
            buttons.add((BaseMenuButton) menu.getChildAt(i));
        }
        return buttons;
    }

    private static int option(FormItCore.ContextMenuOptionType type) {
        return type.getInt();
    }

    @Test
    public void opensANewSketchOrAFileAndTellsTheEngine() throws Exception {
        open(new Intent());
        // A new sketch with no file gets the first free generated name.
        assertEquals("Sketch 0", editor.getActionBarTitle());
        assertTrue(called("nativeInitFyApp"));
        assertTrue(called("nativeCreateDefaultLevels"));
        assertTrue(called("nativeSetIsFirstRun false"));
        assertFalse(ShadowFormItCore.adapters().isEmpty());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.custom_bottom_actionbar).getVisibility());

        // A new sketch carries no address, so the location text starts empty.
        assertEquals("", ((TextView) editor.findViewById(R.id.panel_material_palette_location_text)).getText().toString());
        String path = sketch("Tower", "12 Elm St");
        FormItCore.inst().nativeCreateDefaultLevels();
        // Clearing the record here limits the check at the end to calls made while opening the
        // saved file.
        ShadowFormItCore.calls.clear();
        open(new Intent().putExtra("PARAM_FILE_TO_OPEN", path));
        assertEquals("Tower", editor.getActionBarTitle());
        assertEquals("12 Elm St", ((TextView) editor.findViewById(R.id.panel_material_palette_location_text)).getText().toString());
        assertTrue(called("nativeLoadModel"));
        // A loaded file brings its own levels, so opening it must not create the defaults again.
        assertFalse(called("nativeCreateDefaultLevels"));
    }

    @Test
    public void touchesOnTheViewReachTheEnginesGestures() throws Exception {
        open(new Intent());
        tap(100, 200);
        // Coordinates reach the engine as whole numbers, which is the format the recorded strings
        // use.
        assertTrue(called("nativeOnTouchBegan 100,200"));
        assertTrue(called("nativeOnGestureSingleTap 100,200"));

        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 100, 100, down);
        touch(MotionEvent.ACTION_MOVE, 160, 130, down);
        touch(MotionEvent.ACTION_MOVE, 220, 160, down);
        touch(MotionEvent.ACTION_UP, 220, 160, down);
        idle(10);
        // The pan starts at the first move point (160,130) rather than at the down point, and
        // later moves and the lift report their own positions.
        assertTrue(called("nativeOnGesturePanBegan 160,130"));
        assertTrue(called("nativeOnGesturePanChanged 220,160"));
        assertTrue(called("nativeOnGesturePanEnded 220,160"));

        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, 50, 60, down);
        // Held for one second without moving, so the touch turns into a long press at the down
        // point.
        idle(1000);
        touch(MotionEvent.ACTION_UP, 50, 60, down);
        idle(10);
        assertTrue(called("nativeOnGestureLongPress 50,60"));
    }

    @Test
    public void undoAndRedoFollowWhatTheEngineReports() throws Exception {
        open(new Intent());
        // A fresh sketch has nothing to undo.
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoButton).isEnabled());

        // Deleting from the radial menu is an edit the engine can undo.
        buttons(longPress(option(FormItCore.ContextMenuOptionType.Delete))).get(0).performClick();
        idle(10);
        // With exactly one edit made, undo becomes enabled and redo stays disabled.
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoButton).isEnabled());
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_redoButton).isEnabled());

        shadowOf(editor).clickMenuItem(R.id.sketchEditor_undoButton);
        idle(10);
        assertTrue(called("nativeOnUndoPressed"));
        // Undoing the only edit leaves nothing to undo and one step to redo, so both buttons
        // change state.
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoButton).isEnabled());
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_redoButton).isEnabled());

        shadowOf(editor).clickMenuItem(R.id.sketchEditor_redoButton);
        idle(10);
        assertTrue(called("nativeOnRedoPressed"));
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoButton).isEnabled());
    }

    @Test
    public void theEnginesTooltipsShowAndGoWhenItsToolIsRemoved() throws Exception {
        open(new Intent());
        click(R.id.toolbar_3d_sketch_btn);
        click(R.id.toolbar_add_arc_btn);
        // The tooltip type is sent as an int, the same encoding the engine uses.
        engine(adapter -> adapter.showTooltip("Tap the second point", FormItCore.TooltipType.toInt(FormItCore.TooltipType.SNAP)));
        assertEquals("Tap the second point", tooltip());

        engine(adapter -> adapter.toolRemoved(0));
        assertNull(tooltip());
        ImageButton arc = (ImageButton) editor.findViewById(R.id.toolbar_add_arc_btn);
        // The arc button was pressed at the start, so seeing its normal drawable here shows that
        // removing the tool also reset the button.
        assertEquals(R.drawable.toolbar_arc_btn_normal, shadowOf(arc.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTypedDimensionGoesBackToTheEngine() throws Exception {
        open(new Intent());
        // The first argument is an id that must be sent back unchanged with the typed value, as
        // the check at the end expects ("7 12.5").
        engine(adapter -> adapter.showDimensionEditor(7, 0.5f, 0.5f, "10"));
        // The dimension popup is kept in a static field that is set while it shows.
        PopupWindow popup = SketchEditorActivity.dimPopup;
        assertTrue(popup.isShowing());
        EditText value = (EditText) popup.getContentView().findViewById(R.id.edit_dimension);
        assertEquals("10", value.getText().toString());
        // The unit label follows the current unit system, which is imperial in a new sketch.
        assertEquals("ft", ((TextView) popup.getContentView().findViewById(R.id.edit_dimension_unit)).getText().toString());

        value.setText("12.5");
        popup.getContentView().findViewById(R.id.dimensionDialogButtonSet).performClick();
        idle(10);
        assertTrue(called("nativeSetDimensionString 7 12.5"));
        assertFalse(popup.isShowing());
        // Dismissing the popup also clears the static reference, so a later check for an open
        // editor sees none.
        assertNull(SketchEditorActivity.dimPopup);
    }

    @Test
    public void longEngineWorkShowsItsProgress() throws Exception {
        open(new Intent());
        engine(adapter -> adapter.presentProgressUI("Analyzing"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("Analyzing", shadowOf((AlertDialog) progress).getTitle().toString());
        TextView shown = (TextView) progress.findViewById(android.R.id.message);
        // A fraction is shown as a whole percentage: 0.25 becomes "25%" and 0.5 becomes "50%".
        engine(adapter -> adapter.postProgressUpdate(0.25f));
        assertEquals("25%", shown.getText().toString());
        engine(adapter -> adapter.postProgressUpdate(0.5f));
        assertEquals("50%", shown.getText().toString());
        engine(adapter -> adapter.dismissProgressUI());
        assertFalse(progress.isShowing());
    }

    @Test
    public void toolbarModesToolsAndPrimitivesReachTheEngine() throws Exception {
        open(new Intent());
        click(R.id.toolbar_3d_sketch_btn);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sketch_3d_contextual_actionbar).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.main_control_toolbar_layout).getVisibility());
        // Entering sketch mode cancels any shape in progress in the engine.
        assertTrue(called("nativeOnShapeCancel"));

        click(R.id.toolbar_add_polyline_btn);
        // Choosing a sketch tool shows the selection tooltip and passes the tool's int code to the
        // engine.
        assertEquals(editor.getString(R.string.msg_sketch_tool_selection_tooltip), tooltip());
        assertTrue(called("nativeOnToolPressed " + FormItCore.ToolType.POLYLINE.getInt()));
        ImageButton line = (ImageButton) editor.findViewById(R.id.toolbar_add_polyline_btn);
        assertEquals(R.drawable.toolbar_3d_sketch_line_btn_pressed, shadowOf(line.getDrawable()).getCreatedFromResId());
        click(R.id.toolbar_add_rectangle_btn);
        assertTrue(called("nativeOnToolPressed " + FormItCore.ToolType.RECTANGLE.getInt()));
        // Only one tool looks pressed at a time: choosing the rectangle returns the line button to
        // its normal drawable.
        assertEquals(R.drawable.toolbar_3d_sketch_line_btn_normal, shadowOf(line.getDrawable()).getCreatedFromResId());

        // Going back restores the main toolbar, which sketch mode had hidden.
        click(R.id.toolbar_back_btn);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.main_control_toolbar_layout).getVisibility());
        click(R.id.toolbar_creategeometry_btn);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.primitives_contextual_actionbar).getVisibility());
        click(R.id.toolbar_dome_btn);
        assertEquals(editor.getString(R.string.msg_primitive_placement_tooltip), tooltip());
        assertTrue(called("nativeOnToolPressed " + FormItCore.ToolType.CREATE_DOME.getInt()));
    }

    @Test
    public void aLongPressOnTheLineToolOffersLineOrSpline() throws Exception {
        open(new Intent());
        click(R.id.toolbar_3d_sketch_btn);
        // A long click offers a choice between line and spline instead of selecting the tool.
        editor.findViewById(R.id.toolbar_add_polyline_btn).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the spline item, just as a tap on that row
        // would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.sketcheditor_hermitespline));
        idle(10);
        assertTrue(called("nativeOnToolPressed " + FormItCore.ToolType.SPLINE.getInt()));
    }

    @Test
    public void snapsPopupShowsAndTogglesTheEnginesSnap() throws Exception {
        open(new Intent());
        click(R.id.toolbar_snaps_btn);
        // Rows are found by their visible text, so these strings must match the string resources.
        CheckedTextView snap = popupRow(editor, "Snap to grid");
        assertTrue(snap.isChecked());
        snap.performClick();
        // Snap starts on, so one click sends false to the engine and the row then shows it
        // unchecked.
        assertTrue(called("nativeSetSnap false"));
        assertFalse(popupRow(editor, "Snap to grid").isChecked());
    }

    @Test
    public void theSunButtonOpensTheSunControls() throws Exception {
        open(new Intent());
        click(R.id.toolbar_suncontrol_btn);
        ViewGroup sun = (ViewGroup) editor.findViewById(R.id.toolbar_suncontrol_layout);
        assertEquals(View.VISIBLE, sun.getVisibility());
        // Before shadows are turned on the bar shows only one control; switching them on brings in
        // the sliders.
        assertEquals(1, sun.getChildCount());
        ((CompoundButton) sun.findViewById(R.id.toolbar_suncontrol_shadowstoggle)).setChecked(true);
        idle(10);
        // The two sliders share the bar's free width.
        SeekBar day = (SeekBar) sun.findViewById(R.id.toolbar_suncontrol_dayslider);
        // Both sliders must be wider than a quarter of the bar and equal to within one pixel, so
        // neither is left at its measured minimum width.
        assertTrue(day.getWidth() > sun.getWidth() / 4);
        assertEquals(day.getWidth(), sun.findViewById(R.id.toolbar_suncontrol_timeslider).getWidth(), 1);
        // A slide to the middle of the day slider reaches July.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
            // DOWN lands near the left end at x=10, while MOVE and UP land at half the slider's
            // width, so the thumb ends in the middle of its range.
            MotionEvent event = MotionEvent.obtain(down, down, action, action == MotionEvent.ACTION_DOWN ? 10 : day.getWidth() / 2f, day.getHeight() / 2f, 0);
            day.dispatchTouchEvent(event);
        }
        idle(10);
        assertEquals(7, FormItCore.inst().nativeGetActiveSunSaveData().mSunLocationMonth);
    }

    @Test
    public void settingsItemsChangeTheEngineAndTheView() throws Exception {
        open(new Intent());
        shadowOf(editor).clickMenuItem(R.id.settings_menu_button);

        popupRow(editor, "Building area").performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.space_usage_graph).getVisibility());
        // Showing the area graph is also saved to the activity's preferences under "isSUGEnabled".
        assertTrue(editor.getPreferences(0).getBoolean("isSUGEnabled", false));
        assertTrue(popupRow(editor, "Building area").isChecked());

        assertTrue(popupRow(editor, "Imperial units").isChecked());
        popupRow(editor, "Metric units").performClick();
        idle(10);
        // Picking metric switches the engine's unit system, and the imperial and metric rows act
        // as a pair where only one is checked.
        assertEquals(FormItCore.UnitType.METRIC.getInt(), FormItCore.inst().nativeUnitSystemGetType());
        assertTrue(popupRow(editor, "Metric units").isChecked());
        assertFalse(popupRow(editor, "Imperial units").isChecked());
        assertEquals(editor.getString(R.string.sq_m),
                ((TextView) editor.findViewById(R.id.panel_material_palette_target_area_unit_type)).getText().toString());
        // The graph follows once the engine has switched.
        assertEquals("0.00 sq m", ((TextView) editor.findViewById(R.id.gross_area_view)).getText().toString());
        popupRow(editor, "Imperial units").performClick();
        idle(10);
        assertEquals("0.00 sq ft", ((TextView) editor.findViewById(R.id.gross_area_view)).getText().toString());

        popupRow(editor, "Sketchy lines").performClick();
        popupRow(editor, "Hidden lines").performClick();
        popupRow(editor, "Extend lines").performClick();
        popupRow(editor, "Monotone").performClick();
        idle(10);
        // Each style item toggles its flag in the engine, so after these four clicks the engine
        // holds exactly this combined mask.
        assertEquals(0x04 | 0x02 | 0x01 | 0x800, ShadowFormItCore.rendererFlags());

        popupRow(editor, "Show levels").performClick();
        popupRow(editor, "Show grid").performClick();
        idle(10);
        // These rows toggle the engine's visibility settings; the checks fix the end state after
        // one click on each.
        assertTrue(FormItCore.inst().nativeGetLevelsVisible());
        assertFalse(FormItCore.inst().nativeGetGridVisible());

        popupRow(editor, "Level heights").performClick();
        Intent levels = shadowOf(editor).getNextStartedActivity();
        assertEquals(LevelSelectionActivity.class.getName(), levels.getComponent().getClassName());
        // The level screen is opened with SelectForObject false, and the activity records that it
        // started an activity which is not treated as disruptive.
        assertFalse(levels.getBooleanExtra("SelectForObject", true));
        assertTrue(editor.mOnNonDisruptiveActivityStarted);
    }

    @Test
    public void hidingEdgesDisablesTheEdgeStylesButKeepsTheirMarks() throws Exception {
        open(new Intent());
        // The flag is set in the engine before the menu opens, so the menu builds its rows from
        // the engine's state.
        FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.SKETCHY_EDGES.getInt(), true);
        shadowOf(editor).clickMenuItem(R.id.settings_menu_button);
        assertTrue(popupRow(editor, "Show edges").isChecked());
        assertTrue(popupRow(editor, "Sketchy lines").isEnabled());

        popupRow(editor, "Show edges").performClick();
        idle(10);
        // Hiding edges adds 0x10 to the mask and leaves the style flags in place, which is why the
        // sketchy mark survives below.
        assertEquals(0x10 | 0x04, ShadowFormItCore.rendererFlags());
        assertFalse(popupRow(editor, "Show edges").isChecked());
        for (String style : new String[] { "Sketchy lines", "Hidden lines", "Extend lines" }) {
            assertFalse(popupRow(editor, style).isEnabled());
        }
        // The styles are disabled but keep their checked state, so they come back as they were.
        assertTrue(popupRow(editor, "Sketchy lines").isChecked());
        assertFalse(popupRow(editor, "Hidden lines").isChecked());

        popupRow(editor, "Show edges").performClick();
        idle(10);
        // Showing edges again removes only the 0x10 that hiding added.
        assertEquals(0x04, ShadowFormItCore.rendererFlags());
        assertTrue(popupRow(editor, "Extend lines").isEnabled());
    }

    @Test
    public void viewPopupItemsMoveTheCameraAndCloseTheDimensionEditor() throws Exception {
        open(new Intent());
        int[] items = { R.id.sketcheditor_viewpopup_home3d, R.id.sketcheditor_viewpopup_topview,
                R.id.sketcheditor_viewpopup_fittomodel, R.id.sketcheditor_viewpopup_fittomodelimage };
        for (int item : items) {
            // Choosing an item closes the popup, so it is opened again for each item.
            shadowOf(editor).clickMenuItem(R.id.viewcube_imageButton);
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
            idle(10);
        }
        assertTrue(called("nativeOnHomeView3dPressed"));
        assertTrue(called("nativeOnTopViewPressed"));
        assertTrue(called("nativeOnFitToModelPressed"));
        assertTrue(called("nativeOnFitToModelAndImagePressed"));

        engine(adapter -> adapter.showDimensionEditor(3, 0.2f, 0.2f, "4"));
        assertNotNull(SketchEditorActivity.dimPopup);
        shadowOf(editor).clickMenuItem(R.id.viewcube_imageButton);
        // Dismissing the view popup without choosing an item still closes an open dimension
        // editor.
        ShadowPopupMenu.getLatestPopupMenu().dismiss();
        assertNull(SketchEditorActivity.dimPopup);
    }

    @Test
    public void eachRadialMenuButtonQueuesItsEngineCall() throws Exception {
        open(new Intent());
        // Each row pairs a menu option with the exact call string its button must record; Paste,
        // Lasso and the face tools carry arguments, so they are not simple presses.
        Object[][] cases = {
            { FormItCore.ContextMenuOptionType.Delete, "nativeOnMenuDeletePressed" },
            { FormItCore.ContextMenuOptionType.Copy, "nativeOnCopyPressed" },
            { FormItCore.ContextMenuOptionType.Paste, "nativeOnPastePressed 0.31,0.41" },
            { FormItCore.ContextMenuOptionType.BoolSubtract, "nativeOnMenuCutPressed" },
            { FormItCore.ContextMenuOptionType.BoolUnion, "nativeOnMenuJoinPressed" },
            { FormItCore.ContextMenuOptionType.Move, "nativeOnMenuMovePressed" },
            { FormItCore.ContextMenuOptionType.Rotate, "nativeOnMenuRotatePressed" },
            { FormItCore.ContextMenuOptionType.Scale, "nativeOnMenuScalePressed" },
            { FormItCore.ContextMenuOptionType.SetAxes, "nativeOnMenuSetAxesPressed" },
            { FormItCore.ContextMenuOptionType.ResetAxes, "nativeOnMenuResetAxesPressed" },
            { FormItCore.ContextMenuOptionType.OffsetFace, "nativeOnToolPressed " + FormItCore.ToolType.OFFSET_FACE.getInt() },
            { FormItCore.ContextMenuOptionType.Extrude, "nativeOnToolPressed " + FormItCore.ToolType.DRAG_FACE.getInt() },
            { FormItCore.ContextMenuOptionType.Taper, "nativeOnToolPressed " + FormItCore.ToolType.TAPER_FACE.getInt() },
            { FormItCore.ContextMenuOptionType.Lasso, "nativeOnMenuAreaSelectPressed 0.31,0.41" },
            { FormItCore.ContextMenuOptionType.GroupCreate, "nativeOnToolPressed " + FormItCore.ToolType.GROUP_CONTEXTMENU.getInt() },
            { FormItCore.ContextMenuOptionType.GroupUngroup, "nativeOnToolPressed " + FormItCore.ToolType.UNGROUP_CONTEXTMENU.getInt() },
            { FormItCore.ContextMenuOptionType.GroupMakeUnique, "nativeOnToolPressed " + FormItCore.ToolType.GROUP_MAKE_UNIQUE_CONTEXTMENU.getInt() },
        };
        for (Object[] c : cases) {
            ContextualRadialMenu menu = longPress(option((FormItCore.ContextMenuOptionType) c[0]));
            // The one offered option is the menu's first button, and the menu must be visible with
            // the engine told that it opened.
            assertEquals(View.VISIBLE, menu.getVisibility());
            assertTrue(called("nativeOnMenuShow"));
            buttons(menu).get(0).performClick();
            idle(10);
            // The failure message lists every recorded call, which shows what was sent in place of
            // the expected call.
            assertTrue(c[1] + " in " + ShadowFormItCore.calls, called(c[1].toString()));
            // Pressing a button closes the menu.
            assertNull(radialMenu());
        }
    }

    @Test
    public void theMenuShowsTheOfferedOptionsAndLeavesUnknownCodesEmpty() throws Exception {
        open(new Intent());
        // The unknown code 999 and Merge produce no button, so the menu has two children from four
        // offered codes.
        ContextualRadialMenu menu = longPress(option(FormItCore.ContextMenuOptionType.Move), 999,
                option(FormItCore.ContextMenuOptionType.Merge), option(FormItCore.ContextMenuOptionType.Delete));
        // Move and Delete have buttons; the unknown code and Merge leave empty slots.
        assertEquals(2, menu.getChildCount());
        // A tap beside the menu closes it and tells the engine.
        ShadowFormItCore.calls.clear();
        // This point lies outside the menu drawn around the long press at 300,200.
        tap(900, 500);
        assertTrue(called("nativeOnMenuCancel"));
        assertNull(radialMenu());
    }

    @Test
    public void backClosesTheRadialMenuAndTheNextTapReachesTheEngine() throws Exception {
        open(new Intent());
        longPress(option(FormItCore.ContextMenuOptionType.Delete));
        editor.onBackPressed();
        idle(10);
        assertNull(radialMenu());
        ShadowFormItCore.calls.clear();
        tap(100, 200);
        assertTrue(called("nativeOnGestureSingleTap 100,200"));
        // After the back press has closed the menu, the next tap is an ordinary single tap and no
        // second cancel is sent.
        assertFalse(called("nativeOnMenuCancel"));
    }

    @Test
    public void arrayCopiesSendTheTypedCountAndSpacing() throws Exception {
        open(new Intent());
        buttons(longPress(option(FormItCore.ContextMenuOptionType.Array))).get(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One press of the up button raises the count to 3, so the dialog starts at 2.
        dialog.findViewById(R.id.create_array_up_button).performClick();
        assertEquals("3", ((EditText) dialog.findViewById(R.id.create_array_number_picker)).getText().toString());
        dialog.findViewById(R.id.draw_total_length_button).performClick();
        idle(10);
        // The count in the field is sent along with the menu position, and the dialog then closes.
        assertTrue(called("nativeOnCopyArrayPressed 0.31,0.41 3 false"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void appearanceOpensTheMaterials() throws Exception {
        open(new Intent());
        buttons(longPress(option(FormItCore.ContextMenuOptionType.Appearance))).get(0).performClick();
        // The drawer opens with an animation, so a whole second is idled before its state is read.
        idle(1000);
        FormitSlidingDrawer drawer = (FormitSlidingDrawer) editor.findViewById(R.id.SlidingDrawer);
        assertTrue(drawer.isOpened());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panel_material_palette_materials_layout).getVisibility());
    }

    @Test
    public void editingAGroupShowsItsBarUntilDone() throws Exception {
        open(new Intent());
        buttons(longPress(option(FormItCore.ContextMenuOptionType.GroupEditInContext))).get(0).performClick();
        idle(10);
        assertTrue(called("nativeOnToolPressed " + FormItCore.ToolType.GROUP_EDIT_IN_CONTEXT_CONTEXTMENU.getInt()));
        // Group edit mode is a static flag on the activity, so later editor instances see it as
        // well.
        assertTrue(SketchEditorActivity.groupEditModeActive);
        View done = editor.getActionBar().getCustomView().findViewById(R.id.exit_group_cancel);
        assertTrue(done.isShown());
        assertTrue(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoGroupButton).isVisible());

        // The done control in the custom action bar ends the group actions in the engine, clears
        // the flag and hides the group undo item.
        done.performClick();
        idle(10);
        assertTrue(called("nativeEndGroupActions"));
        assertFalse(SketchEditorActivity.groupEditModeActive);
        assertFalse(shadowOf(editor).getOptionsMenu().findItem(R.id.sketchEditor_undoGroupButton).isVisible());
    }

    @Test
    public void tooltipTypesSurviveTheRoundTripToTheEngine() {
        for (FormItCore.TooltipType type : FormItCore.TooltipType.values()) {
            assertEquals(type, FormItCore.TooltipType.fromInt(FormItCore.TooltipType.toInt(type)));
        }
        // The code 7 is expected to give NONE instead of throwing.
        assertEquals(FormItCore.TooltipType.NONE, FormItCore.TooltipType.fromInt(7));
    }

    @Test
    public void twoFingerGesturesBeforeTheEditorListensAreIgnored() {
        // The view is built on its own with no activity, so no gesture listener is attached, and
        // the test passes if dispatching throws nothing.
        EditorView view = new EditorView(RuntimeEnvironment.getApplication(), null);
        long down = SystemClock.uptimeMillis();
        // A two-finger drag, then a two-finger tap: a double tap with nobody listening yet.
        for (int dx : new int[] {300, 0}) {
            twoFingers(view, MotionEvent.ACTION_DOWN, 0, down);
            twoFingers(view, MotionEvent.ACTION_POINTER_DOWN, 0, down);
            twoFingers(view, MotionEvent.ACTION_POINTER_UP, dx, down);
            twoFingers(view, MotionEvent.ACTION_UP, dx, down);
        }
    }

    private static void twoFingers(View view, int action, float dx, long downTime) {
        // ACTION_DOWN and ACTION_UP carry only the first finger, while the POINTER_ actions carry
        // both fingers.
        int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer i sits at x = 100 + dx + 200*i, so with dx=300 the second finger lifts at
            // 600.
            coords[i].x = 100 + dx + 200 * i;
            coords[i].y = 100;
        }
        // Pointer index 1 is encoded into the action, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int masked = count == 2 ? action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : action;
        // The trailing arguments give meta state 0, button state 0, precision 1 on both axes, then
        // device, edge flags, source and flags all 0.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), masked, count,
                properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void engineTextIsCutToItsWidthAndAnUnreadableImageGivesBackItsTexture() throws Exception {
        // Two wide letters do not fit in 50 px at 40 px, and "..." does.
        assertNotNull(ESTextureLoader.TextSize("", 40, "WW", 50));

        List<String> gl = new ArrayList<String>();
        // Stands in for the GL context: glGenTextures writes handle 7 into the array the caller
        // passes, glDeleteTextures records the handle it is given, and every other call does
        // nothing.
        ESTextureLoader.gl = (javax.microedition.khronos.opengles.GL10) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {javax.microedition.khronos.opengles.GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glGenTextures")) {
                        ((int[]) args[1])[0] = 7;
                    } else if (method.getName().equals("glDeleteTextures")) {
                        gl.add("deleted " + ((int[]) args[1])[0]);
                    }
                    return null;
                });
        // A file with a .png name but text content, so decoding it fails.
        File notAnImage = File.createTempFile("texture", ".png");
        try (FileWriter writer = new FileWriter(notAnImage)) {
            writer.write("not an image");
        }
        ESTextureLoader loader = new ESTextureLoader(RuntimeEnvironment.getApplication().getResources(), new RenderCapabilities());
        // A failed decode returns null, and the handle already generated is deleted, as the single
        // recorded "deleted 7" shows.
        assertNull(loader.CreateTexture(false, notAnImage.getPath(), true, 1, 100));
        assertEquals(List.of("deleted 7"), gl);
    }
}
