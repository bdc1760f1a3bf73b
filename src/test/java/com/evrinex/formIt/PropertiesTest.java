/*
 * Drives the palette's properties, building program and image layer panels, and the level list
 * activity, through Robolectric, checking what lands in the engine through ShadowFormItCore.
 * Engine state is set up by calling FormItCore or ShadowFormItCore directly, for example to select
 * an object or import image layers. The editor is then idled so its panels refresh before views
 * are read. Level tests reach LevelSelectionActivity from the settings menu or from the object's
 * area-by-level row and build it from the intent the editor queued. They rebuild it with
 * startLevels whenever the engine's levels change outside it.
 */
package com.evrinex.formIt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.ShadowFormItCore;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.ui.panel.material_palette.LevelSelectionActivity;
import com.evrinex.formIt.ui.panel.material_palette.VerticalOrderListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class PropertiesTest extends AppTest {

    private SketchEditorActivity editor;

    private void openEditor() {
        editor = Robolectric.buildActivity(SketchEditorActivity.class, new Intent()).setup().get();
        idle();
    }

    /**
     * One 10 ms step of the paused main looper, enough for the posted refreshes these tests wait
     * on.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void openProperties() {
        // This only clicks the tab and leaves the drawer as it is, so views can be read but are
        // not shown unless a test opens the drawer.
        editor.findViewById(R.id.panel_material_palette_properties_radio_btn).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) editor.findViewById(id)).getText().toString();
    }

    /**
     * Imports a 100 by 100 image layer with the given name and returns the stack size. The tests
     * use that size as the new layer's id, so layers are numbered 1, 2, 3 in import order.
     */
    private static int imageLayer(String name) {
        FormItCore.inst().nativeOnImportImage(new ImageLayerData(100, 100, 10, 10, name, "", 0, 1f, false, 0, 0, 0, 0));
        return ShadowFormItCore.imageStack().size();
    }

    @Test
    public void theSelectionsPropertiesShowFromTheEngine() {
        openEditor();
        openProperties();
        // With nothing selected, the panel shows its selection message.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.object_properties_selection_msg_layout).getVisibility());

        // The arguments are name, area, volume, length and object type. A body shows its name and
        // its volume with two decimals in cubic feet.
        ShadowFormItCore.select("Tower", 400, 4800, 0, FormItCore.ObjectType.BodyType.mObjectType);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.object_properties_data_layout).getVisibility());
        assertEquals("Tower", text(R.id.object_property_name));
        assertEquals("4800.00 cu ft", text(R.id.object_property_volume));

        // A face shows its area in square feet.
        ShadowFormItCore.select("", 250, 0, 0, FormItCore.ObjectType.FaceType.mObjectType);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.area_property_layout).getVisibility());
        assertEquals("250.00 sq ft", text(R.id.object_properties_area));

        // An edge shows its length and hides the area row.
        ShadowFormItCore.select("", 0, 0, 12.5, FormItCore.ObjectType.EdgeType.mObjectType);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.length_property_layout).getVisibility());
        assertEquals(View.GONE, editor.findViewById(R.id.area_property_layout).getVisibility());
        assertEquals("12.50 ft", text(R.id.object_properties_length));
    }

    @Test
    public void theObjectsNameIsStoredOnDoneOrWhenTheFieldIsLeft() {
        openEditor();
        openProperties();
        ShadowFormItCore.select("Tower", 400, 4800, 0, FormItCore.ObjectType.BodyType.mObjectType);
        idle();
        EditText name = (EditText) editor.findViewById(R.id.object_property_name);
        name.setText("Annex");
        // The Done action stores the name at once.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Annex", ShadowFormItCore.selectedName());

        // Focus is taken and then given up, which stores the name without Done.
        name.requestFocus();
        name.setText("Wing");
        name.clearFocus();
        assertEquals("Wing", ShadowFormItCore.selectedName());
    }

    private LevelSelectionActivity openLevelsForTheObject() {
        openEditor();
        // The third argument is how many levels are added: the starting level plus 2 gives the
        // three rows checked later.
        FormItCore.inst().nativeAddLevels(10, 0, 2);
        openProperties();
        ((SlidingDrawer) editor.findViewById(R.id.SlidingDrawer)).open();
        ShadowFormItCore.select("Tower", 400, 4800, 0, FormItCore.ObjectType.BodyType.mObjectType);
        idle();
        CheckBox areaByLevel = (CheckBox) editor.findViewById(R.id.level_enable_checkbox);
        // isShown needs every ancestor to be visible, which is why the drawer was opened.
        assertTrue(areaByLevel.isShown());
        // Turning on area by level tells the engine and reveals the level row.
        areaByLevel.performClick();
        idle();
        assertTrue(editor.findViewById(R.id.level_layout).isShown());
        editor.findViewById(R.id.level_layout).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        // The levels screen is told it chooses levels for the selected object.
        assertTrue(intent.getBooleanExtra("SelectForObject", false));
        LevelSelectionActivity levels = Robolectric.buildActivity(LevelSelectionActivity.class, intent).setup().get();
        idle();
        return levels;
    }

    @Test
    public void areaByLevelCountsTheObjectAndOpensItsLevels() {
        LevelSelectionActivity levels = openLevelsForTheObject();
        assertTrue(ShadowFormItCore.areaByLevel());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.level_layout).getVisibility());
        assertEquals(3, ((ListView) levels.findViewById(R.id.properties_level_select_list_view)).getAdapter().getCount());
    }

    @Test
    public void theObjectIsPutOnTheMarkedLevelsWhenTheLevelsClose() {
        LevelSelectionActivity levels = openLevelsForTheObject();
        // The spinner lives in the window's decor view, outside the activity's content view.
        Spinner markAll = (Spinner) levels.getWindow().getDecorView().findViewById(R.id.level_spinner);
        markAll.setSelection(1);
        idle();
        markAll.setSelection(0);
        idle();
        // Marks made with the spinner stay in the levels screen; the engine has none yet.
        assertTrue(ShadowFormItCore.selectionLevels().isEmpty());

        // Done closes the levels and hands the marks to the engine.
        levels.getWindow().getDecorView().findViewById(
                Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android")).performClick();
        idle();
        // The close button is looked up by its framework id, the close button of an action mode.
        assertTrue(levels.isFinishing());
        // The object is put on levels 4, 3 and 2, in that order.
        assertEquals(List.of(4, 3, 2), ShadowFormItCore.selectionLevels());
    }

    @Test
    public void targetAndSiteAreasReachTheEngineAndTheGraph() {
        openEditor();
        EditText target = (EditText) editor.findViewById(R.id.panel_material_palette_target_area_text);
        EditText site = (EditText) editor.findViewById(R.id.panel_material_palette_site_area_text);
        // In and out of both fields without typing: nothing changes.
        target.requestFocus();
        site.requestFocus();
        target.requestFocus();
        // The target stays 0.0, and the site unit reads square feet.
        assertEquals(0.0, FormItCore.inst().nativeGetTargetBuildableArea(), 0);
        assertEquals(editor.getString(R.string.sq_ft), text(R.id.panel_material_palette_site_area_unit_type));
        // Each value is taken when its field loses focus: moving to the site field stores 5000 as
        // the target, and moving back stores 2000 as the site area.
        target.setText("5000");
        site.requestFocus();
        site.setText("2000");
        target.requestFocus();
        idle();
        assertEquals(5000.0, FormItCore.inst().nativeGetTargetBuildableArea(), 0);
        assertEquals(2000.0, FormItCore.inst().nativeGetTotalAreaOfSite(), 0);
        // The graph's label shows the target with two decimals.
        assertEquals("5000.00 sq ft", text(R.id.target_area_value_view));

        // A field left while its text is no number yet changes nothing.
        target.setText(".");
        site.requestFocus();
        site.setText("-");
        target.requestFocus();
        idle();
        // "." and "-" do not parse as numbers, so both stored values stay as they were.
        assertEquals(5000.0, FormItCore.inst().nativeGetTargetBuildableArea(), 0);
        assertEquals(2000.0, FormItCore.inst().nativeGetTotalAreaOfSite(), 0);
    }

    @Test
    public void theBuildingTypeIsChosenFromTheList() {
        openEditor();
        ViewGroup program = (ViewGroup) editor.findViewById(R.id.panel_material_palette_building_program_layout);
        // The loop keeps the last Button child of the program layout, which opens the building
        // type dialog.
        Button typeButton = null;
        for (int i = 0; i < program.getChildCount(); i++) {
            if (program.getChildAt(i) instanceof Button) {
                typeButton = (Button) program.getChildAt(i);
            }
        }
        typeButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.building_type_picker);
        // The picker starts on Office.
        assertEquals("Office", picker.getDisplayedValues()[picker.getValue()]);
        // Two steps down give type 2; Set stores it and closes the dialog.
        dialog.findViewById(R.id.building_type_selector_down_btn).performClick();
        dialog.findViewById(R.id.building_type_selector_down_btn).performClick();
        dialog.findViewById(R.id.dialog_building_type_button_set).performClick();
        idle();
        assertEquals(2, FormItCore.inst().nativeGetBuildingType());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void anImageLayersTransparencyAndNameReachTheEngine() {
        openEditor();
        int id = imageLayer("Plan");
        ShadowFormItCore.selectImage(id);
        idle();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.panel_material_palette_image_properties_layout).getVisibility());
        SeekBar transparency = (SeekBar) editor.findViewById(R.id.image_transparency_seekbar);
        // The slider starts at 100, and setting it to 40 gives alpha 0.4: alpha is progress
        // divided by 100.
        assertEquals(100, transparency.getProgress());
        transparency.setProgress(40);
        idle();
        assertEquals(0.4f, ShadowFormItCore.imageAlpha(id), 0.001);

        EditText name = (EditText) editor.findViewById(R.id.image_layer_name);
        assertEquals("Plan", name.getText().toString());
        name.setText("Site plan");
        // Done renames the layer in the engine's stack.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        assertEquals(List.of("Site plan"), ShadowFormItCore.imageStack());
    }

    @Test
    public void draggingALayerInTheListChangesTheStackingOrder() {
        openEditor();
        imageLayer("Bottom");
        imageLayer("Middle");
        int top = imageLayer("Top");
        ShadowFormItCore.selectImage(top);
        idle();
        VerticalOrderListView list = (VerticalOrderListView) editor.findViewById(R.id.vertical_order_listView);
        // The newest layer is listed first.
        assertEquals("Top", ((ImageLayerData) list.getAdapter().getItem(0)).mName);

        // The top row is dragged down to the last place.
        View first = list.getChildAt(0);
        View last = list.getChildAt(2);
        long down = SystemClock.uptimeMillis();
        // Down 2 px below the top of the first row, a move to 2 px below the top of the third row,
        // and an up there drag the top row to the last place.
        list.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, first.getTop() + 2, 0));
        list.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 10, last.getTop() + 2, 0));
        list.onTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, 10, last.getTop() + 2, 0));
        idle();
        // The engine's stack reads Middle, Bottom, Top, and the list's last row is Top.
        assertEquals(List.of("Middle", "Bottom", "Top"), ShadowFormItCore.imageStack());
        assertEquals("Top", ((ImageLayerData) list.getAdapter().getItem(2)).mName);
    }

    /**
     * The intent from the settings menu, kept so startLevels can build a fresh levels screen after
     * the engine's levels change outside it.
     */
    private Intent levelsIntent;

    private LevelSelectionActivity openLevels() {
        openEditor();
        shadowOf(editor).clickMenuItem(R.id.settings_menu_button);
        popupRow(editor, "Level heights").performClick();
        levelsIntent = shadowOf(editor).getNextStartedActivity();
        return startLevels();
    }

    private LevelSelectionActivity startLevels() {
        LevelSelectionActivity levels = Robolectric.buildActivity(LevelSelectionActivity.class, levelsIntent).setup().get();
        idle();
        return levels;
    }

    private static ListView list(LevelSelectionActivity levels) {
        return (ListView) levels.findViewById(R.id.properties_level_select_list_view);
    }

    /**
     * The message of the newest alert dialog, which is where the levels screen reports rejected
     * input.
     */
    private static String alert() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Tapping a row opens its height dialog, and Set applies the typed height.
     */
    private static void setHeight(LevelSelectionActivity levels, int row, String height) {
        list(levels).performItemClick(list(levels).getChildAt(row), row, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_level_height)).setText(height);
        dialog.findViewById(R.id.dialogButtonSet).performClick();
        idle();
    }

    @Test
    public void aLevelsHeightIsSetWithinTheLimitsOfTheUnits() {
        LevelSelectionActivity levels = openLevels();
        // Setting row 0 to 20 moves the only level to 20.
        setHeight(levels, 0, "20");
        assertEquals(List.of(20.0), ShadowFormItCore.levelElevations());

        // In feet the limits are 15000 and -15000: 15000.5 and -15000.5 are refused with their
        // messages, and 15000 itself is taken.
        setHeight(levels, 0, "15000.5");
        assertEquals(levels.getString(R.string.level_maximum_level_elevation_feet_message), alert());
        setHeight(levels, 0, "-15000.5");
        assertEquals(levels.getString(R.string.level_minimum_level_elevation_feet_message), alert());
        setHeight(levels, 0, "15000");
        assertEquals(List.of(15000.0), ShadowFormItCore.levelElevations());

        // In metric the limit is lower, so 5000.5 metres is refused; text that is not a number
        // gets the format message.
        FormItCore.inst().nativeUnitSystemChanged(FormItCore.UnitType.METRIC.getInt());
        setHeight(levels, 0, "5000.5");
        assertEquals(levels.getString(R.string.level_maximum_level_elevation_meter_message), alert());
        setHeight(levels, 0, "ten");
        assertEquals(levels.getString(R.string.level_invalid_format_message), alert());
    }

    @Test
    public void addingALevelPutsItOneLevelHeightAboveTheTopUpToFiveHundred() {
        LevelSelectionActivity levels = openLevels();
        levels.getWindow().getDecorView().findViewById(R.id.new_level).performClick();
        idle();
        // The first new level goes 12 above the top level at 0.
        assertEquals(List.of(0.0, 12.0), ShadowFormItCore.levelElevations());
        assertEquals(2, list(levels).getAdapter().getCount());

        // 499 levels take one more; 500 take none.
        FormItCore.inst().nativeAddLevels(1, 12, 497);
        levels = startLevels();
        levels.getWindow().getDecorView().findViewById(R.id.new_level).performClick();
        idle();
        assertEquals(500, FormItCore.inst().nativeGetNumLevels());
        levels.getWindow().getDecorView().findViewById(R.id.new_level).performClick();
        idle();
        // At 500 levels a new one is refused with a message, and the count stays.
        assertEquals(levels.getString(R.string.level_maximum_level_number_message), alert());
        assertEquals(500, FormItCore.inst().nativeGetNumLevels());
    }

    @Test
    public void severalLevelsAreAddedAboveTheChosenOne() {
        LevelSelectionActivity levels = openLevels();
        levels.getWindow().getDecorView().findViewById(R.id.new_multiple_level).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editNumberOfLevels)).setText("3");
        ((EditText) dialog.findViewById(R.id.editDistanceBetweenLevels)).setText("10");
        dialog.findViewById(R.id.dialog_multi_level_button_set).performClick();
        idle();
        // Three levels 10 apart go above level 0, at 10, 20 and 30, and Set closes the dialog.
        assertEquals(List.of(0.0, 10.0, 20.0, 30.0), ShadowFormItCore.levelElevations());
        assertFalse(dialog.isShowing());
        assertEquals(4, list(levels).getAdapter().getCount());
    }

    @Test
    public void aLevelIsDeletedButTheLastOneStays() {
        openLevels();
        FormItCore.inst().nativeAddLevels(10, 0, 1);
        LevelSelectionActivity levels = startLevels();
        // Row 0 is the top level at 10, so deleting it leaves the level at 0.
        list(levels).getChildAt(0).findViewById(R.id.levelDeletionButton).performClick();
        idle();
        assertEquals(List.of(0.0), ShadowFormItCore.levelElevations());
        // The last level cannot be deleted: an alert says so and the level stays.
        list(levels).getChildAt(0).findViewById(R.id.levelDeletionButton).performClick();
        assertEquals(levels.getString(R.string.last_level_message), alert());
        assertEquals(List.of(0.0), ShadowFormItCore.levelElevations());
    }

    @Test
    public void backKeepsTheLevelEditsButNotTheModifiedMark() {
        LevelSelectionActivity levels = openLevels();
        assertFalse(FormItCore.inst().nativeSceneWasModified());
        levels.getWindow().getDecorView().findViewById(R.id.new_level).performClick();
        idle();
        // Adding a level marks the scene modified.
        assertTrue(FormItCore.inst().nativeSceneWasModified());

        // A back key release goes through the activity's key handling, then onBackPressed runs the
        // back action directly.
        levels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        levels.onBackPressed();
        idle();
        assertTrue(levels.isFinishing());
        // After back the screen finishes and the modified mark is cleared, while the new level at
        // 12 stays.
        assertFalse(FormItCore.inst().nativeSceneWasModified());
        assertEquals(List.of(0.0, 12.0), ShadowFormItCore.levelElevations());
    }
}
