/*
 * Builds the sketch editor's settings popup and wires its toggles. Check marks are seeded from the
 * renderer flag word, the core's level, grid and unit state, and the visibility of the space usage
 * graph view. Most clicks work out the new value on the calling thread from the current native
 * state, update the check mark at once, and hand the native change to the FireflyEventQueuer
 * instead of calling it in place. The building-area toggle instead flips the graph view directly
 * and stores the choice in the activity's private preferences. setEdgesEnabled keeps the
 * hide-edges item and its three dependent edge-style items consistent.
 */
package com.evrinex.formIt.builder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.builder.custompopupmenu.PopupMenu;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.panel.material_palette.LevelSelectionActivity;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Builder class for settings popup menus.
 */
public class SettingsPopupMenuBuilder
{
    
    
    /**
     * The caller must pass a SketchEditorActivity whose layout contains the space_usage_graph
     * view. The unit cases cast context to that class, and findViewById returns null when the view
     * is missing, which makes the getVisibility call below throw. The popup is returned unshown,
     * so the caller decides when to display it.
     */
    public static PopupMenu createSettingsPopupMenu( final Activity context, View anchorView,
                                                    final FireflyEventQueuer queuer, final IPanelPresenter aPanelPresenter )
    {
        // Create the popup.
        final PopupMenu popup = new PopupMenu(context, anchorView);
        popup.inflate(R.menu.sketcheditor_settings_popup);

        // These values are a snapshot taken while the menu is built. getRendererFlags calls into
        // native each time, so each isFlagOn check reads the flags again.
        final boolean isHideEdges = FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.HIDE_EDGES);
        final boolean isMonotone = FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.MONOTONE);
        final boolean isShowLevelVisible = FormItCore.inst().nativeGetLevelsVisible();
        final boolean isDisplayGridVisible = FormItCore.inst().nativeGetGridVisible();
        final RelativeLayout spaceUsageParentLayout = (RelativeLayout)context.findViewById(R.id.space_usage_graph);
        // getPreferences gives a preferences file private to this activity. The single editor is
        // captured by the listener and reused on every click, and commit writes synchronously.
        final SharedPreferences prefs = context.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        
        // Get the menu items.
        MenuItem item;

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_showbuildingarea);
        assert item != null;
        // The item is checked only when the graph is exactly VISIBLE; INVISIBLE and GONE both
        // count as unchecked.
        item.setChecked(spaceUsageParentLayout.getVisibility() == View.VISIBLE);

        // Only one unit item is checked. Any unit type other than IMPERIAL selects the metric
        // item.
        if (FormItCore.UnitType.IMPERIAL.isEqualTo(FormItCore.inst().nativeUnitSystemGetType()))
        {
            item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_unitsimperial);
        }
        else
        {
            item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_unitsmetric);
        }
        assert item != null;
        item.setChecked(true);

        // This sets the hide-edges check mark and the enabled state of the sketchy, hidden and
        // extend line items from the current HIDE_EDGES value.
        setEdgesEnabled(popup, isHideEdges);

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_monotone);
        assert item != null;
        item.setChecked(isMonotone);
        
        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_showlevel);
        assert item != null;
        item.setChecked(isShowLevelVisible);
        
        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_displaygrid);
        assert item != null;
        item.setChecked(isDisplayGridVisible);

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_levelheights);
        assert item != null;
        
        // Set the click handler.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Each branch handles one menu id. Unknown ids fall through to the shared
                    // return with no effect.
                    switch (item.getItemId())
                    {
                        case R.id.sketcheditor_settingspopup_showbuildingarea:
                        {
                            // The branch toggles from the view's real visibility, not from the
                            // item's check state. An INVISIBLE graph therefore goes to VISIBLE.
                            if(spaceUsageParentLayout.getVisibility() == View.VISIBLE)
                            {
                                editor.putBoolean(SketchEditorActivity.PREF_SPACE_USAGE_GRAPH, false);
                                // The preference is written before the view changes, so the stored
                                // value matches what the graph shows once this branch returns.
                                editor.commit();
                                spaceUsageParentLayout.setVisibility(View.GONE);
                                item.setChecked(false);
                            }
                            else
                            {
                                editor.putBoolean(SketchEditorActivity.PREF_SPACE_USAGE_GRAPH, true);
                                editor.commit();
                                spaceUsageParentLayout.setVisibility(View.VISIBLE);
                                item.setChecked(true);
                            }
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_unitsimperial:
                        {
                            // The unit change and the panel refresh share one runnable, so the
                            // panel update always follows the unit change. worldHasChanged runs
                            // right after queuing and does not wait for that runnable.
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeUnitSystemChanged(FormItCore.UnitType.IMPERIAL.getInt());
                                    aPanelPresenter.objectPropertiesPanelNeedsUpdate();
                                }
                            });
                            
                            ((SketchEditorActivity)context).worldHasChanged();

                            break;
                        }
                        case R.id.sketcheditor_settingspopup_unitsmetric:
                        {
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeUnitSystemChanged(FormItCore.UnitType.METRIC.getInt());
                                    aPanelPresenter.objectPropertiesPanelNeedsUpdate();
                                }
                            });
                            
                            ((SketchEditorActivity)context).worldHasChanged();

                            break;
                        }
                        case R.id.sketcheditor_settingspopup_hideedges:
                        {
                            // The new value is the inverse of the current HIDE_EDGES flag. For
                            // example, with edges shown (flag off) the new value is true. The
                            // hide-edges item then becomes unchecked and the three edge-style
                            // items are disabled, before native receives HIDE_EDGES=true. The
                            // other three flags are read unchanged inside setEdgesEnabled.
                            final boolean newValue = !FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.HIDE_EDGES);
                            setEdgesEnabled(popup, newValue);

                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.HIDE_EDGES.getInt(), newValue);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_sketchylines:
                        {
                            // The sketchy-lines, hidden-lines, extend-lines and monotone cases all
                            // use the same pattern. They invert one renderer flag, set the check
                            // mark at once, and queue nativeRendererModeUpdated with that flag's
                            // int value.
                            boolean newValue = !FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.SKETCHY_EDGES);

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            // The value is copied to a final local so the anonymous Runnable can
                            // capture it.
                            final boolean isDisplaySketchyLines = newValue;
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.SKETCHY_EDGES.getInt(), isDisplaySketchyLines);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_hiddenlines:
                        {
                            // This branch inverts DRAFTING_ALWAYS_VISIBLE, the flag behind the
                            // hidden-lines item.
                            boolean newValue = !FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.DRAFTING_ALWAYS_VISIBLE);

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            final boolean isShowHiddenLines = newValue;
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.DRAFTING_ALWAYS_VISIBLE.getInt(), isShowHiddenLines);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_extendlines:
                        {
                            // This branch inverts OVERSHOOT_SILHOUETTE_AND_DRAFTING, the flag
                            // behind the extend-lines item.
                            boolean newValue = !FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.OVERSHOOT_SILHOUETTE_AND_DRAFTING);

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            final boolean isExtendLines = newValue;
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.OVERSHOOT_SILHOUETTE_AND_DRAFTING.getInt(), isExtendLines);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_monotone:
                        {
                            // newValue is already final, so the Runnable captures it directly
                            // without a copy.
                            final boolean newValue = !FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.MONOTONE);

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeRendererModeUpdated(FormItCore.SketchSolidRendererFlags.MONOTONE.getInt(), newValue);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_showlevel:
                        {
                            // get its visibility then toggle it to see if its changed
                            boolean newValue = !FormItCore.inst().nativeGetLevelsVisible();

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            // The runnable reads levels visibility again when it runs and flips
                            // that, rather than applying newValue. The native result is a toggle
                            // of the state at run time.
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    boolean flag = FormItCore.inst().nativeGetLevelsVisible();
                                    FormItCore.inst().nativeSetLevelsVisible(!flag);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_displaygrid:
                        {
                            // get its visibility then toggle it to see if its changed
                            boolean newValue = !FormItCore.inst().nativeGetGridVisible();

                            // The flag did change, update the check mark.
                            item.setChecked(newValue);

                            // The grid toggle has the same shape: the check mark comes from the
                            // value at click time, and the queued runnable flips whatever grid
                            // visibility holds when it runs.
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    boolean flag = FormItCore.inst().nativeGetGridVisible();
                                    FormItCore.inst().nativeSetGridVisible(!flag);
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_settingspopup_levelheights:
                        {
                            // The presenter is told a non-disruptive activity is starting before
                            // LevelSelectionActivity is launched. The SelectForObject extra is
                            // false, so the level screen is not tied to a selected object.
                            aPanelPresenter.onNonDisruptiveActivityStarted();
                            Intent intent = new Intent(context, LevelSelectionActivity.class);
                            intent.putExtra("SelectForObject", false);
                            context.startActivity(intent);
                            break;
                        }
                    }
                    // False is returned for every item, handled or not.
                    return false;
                }
            });

        return popup;
    }


    /**
     * The flag word is fetched from native on every call and never cached, so each caller sees the
     * current renderer state.
     */
    private static int getRendererFlags()
    {
        return FormItCore.inst().nativeRendererSettingsGetFlags();
    }

    /**
     * The hide-edges item is checked when edges are shown, the inverse of isHideEdges. The three
     * edge-style items take their check marks from the live flags and are enabled only while edges
     * are shown. For example, with isHideEdges true, all three are greyed out but still show their
     * stored flags.
     */
    private static void setEdgesEnabled(PopupMenu popup, boolean isHideEdges)
    {
        boolean isDisplaySketchyLines = FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.SKETCHY_EDGES);
        boolean isShowHiddenLines = FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.DRAFTING_ALWAYS_VISIBLE);
        boolean isExtendLines = FormItCore.SketchSolidRendererFlags.isFlagOn(getRendererFlags(), FormItCore.SketchSolidRendererFlags.OVERSHOOT_SILHOUETTE_AND_DRAFTING);

        MenuItem item;

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_hideedges);
        assert item != null;
        item.setChecked(!isHideEdges);

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_sketchylines);
        assert item != null;
        item.setChecked(isDisplaySketchyLines);
        item.setEnabled(!isHideEdges);

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_hiddenlines);
        assert item != null;
        item.setChecked(isShowHiddenLines);
        item.setEnabled(!isHideEdges);

        item = popup.getMenu().findItem(R.id.sketcheditor_settingspopup_extendlines);
        assert item != null;
        item.setChecked(isExtendLines);
        item.setEnabled(!isHideEdges);
    }
}
