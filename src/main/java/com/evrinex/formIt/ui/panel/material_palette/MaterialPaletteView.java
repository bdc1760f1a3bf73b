/*
 * Builds and drives a sliding-drawer side panel that switches between a materials grid, object
 * properties, a building program form and image-layer properties, using a radio group to pick
 * which layout is visible. Values are read from the FormItCore singleton on the UI thread, and
 * most changes are sent back as Runnables queued on mGLDispatcher. Engine notifications about
 * materials arrive through an inner observer that hops to the UI thread with runOnUiThread before
 * touching the grid. The observer is registered in onAttachedToWindow and removed in
 * onDetachedFromWindow. PANEL_TYPE tracks which section is active and is reset to PANEL_TYPE_NONE
 * whenever the drawer closes. setDrawerListener must be called before the drawer is opened or
 * closed, or an area field is committed, because those paths call mDrawerListener without a null
 * check.
 */
package com.evrinex.formIt.ui.panel.material_palette;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.core.nativeStructs.LibraryType;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.core.nativeStructs.SelectedProperties;
import com.evrinex.formIt.core.nativeStructs.SelectionSet;
import com.evrinex.formIt.core.notifications.NotificationEvent;
import com.evrinex.formIt.core.notifications.NotificationObserverAdapter;
import com.evrinex.formIt.core.notifications.SimpleNotificationObserver;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.panel.material_palette.edit.CustomSwitch;
import com.evrinex.formIt.ui.panel.material_palette.edit.FormitSlidingDrawer;
import com.evrinex.formIt.ui.panel.material_palette.edit.IMaterialEditor;
import com.evrinex.formIt.util.CustomToast;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class MaterialPaletteView extends RelativeLayout {
    // Constants defining this panel's different modes
    public static int PANEL_TYPE_MATERIALS  = 0;
    /**
     * The value 0 of PANEL_TYPE_MATERIALS is the one toggleSlidingDrawer matches with its literal
     * case 0.
     */
    public static int PANEL_TYPE_OBJECT  = 1;
    public static int PANEL_TYPE_BUILDING = 2;
    /**
     * Held while the drawer is closed and set again at the end of the constructor; the open
     * listener replaces it with the type of whichever layout is visible.
     */
    public static int PANEL_TYPE_NONE = -1;
    
    /**
     * Square feet per square metre. The engine's area values are divided by this for metric
     * display and multiplied back before being stored, so an engine value of 1076.391 sq ft shows
     * as about 100.0 sq m.
     */
    public static double kSqmToSqfFactor = 10.763910416709722;

	/************************************* 
	 **********  MEMBER VARIABLES **********
	 *************************************/
    
    // Context and dispatcher to respond to.
    private Context mContext;
    /**
     * Engine notifications may arrive off the UI thread, so every observer callback re-posts its
     * work through this activity with runOnUiThread.
     */
    private Activity mUIDispatcher;
    /**
     * Engine writes are wrapped in Runnables and handed to this queue rather than called directly
     * from UI listeners.
     */
    private FireflyEventQueuer mGLDispatcher; 
    
    // Whether the in sketch material library is the one shown
    private boolean         isInSketchChecked = false;
    /**
     * Target and site areas are kept in display units (square metres when the unit system is
     * metric), so they can be compared directly with the number parsed from the text fields.
     */
    private double mTargetArea;
    private double mSiteArea;
    
    // Needed to listen to the in sketch switch being pressed
    public CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Reads the state from the button itself, not from the isChecked argument, and reloads the
        // grid for the library that is now selected.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            isInSketchChecked = buttonView.isChecked();
            reloadGrid();
        }
    };
    
    // Observer Class
    private class MaterialPaletteViewNotificationObserver extends SimpleNotificationObserver {
        
        /**
         * The adapter performs the subscription bookkeeping; this observer only supplies the
         * callbacks.
         */
        private NotificationObserverAdapter observerAdapter;
        
        public MaterialPaletteViewNotificationObserver() {
            
            observerAdapter = new NotificationObserverAdapter();
        }
        
        /**
         * Subscribes to the four events this panel reacts to; removeFromEvents must list the same
         * four so that detaching leaves no subscriptions behind.
         */
        public void addToEvents() {
            
            observerAdapter.addObserver(this, NotificationEvent.MaterialAdded);
            observerAdapter.addObserver(this, NotificationEvent.MaterialChanged);
            observerAdapter.addObserver(this, NotificationEvent.MaterialDeleted);
            observerAdapter.addObserver(this, NotificationEvent.InContextEditing);
        }
        
        public void removeFromEvents() {
            
            observerAdapter.removeObserver(this, NotificationEvent.MaterialAdded);
            observerAdapter.removeObserver(this, NotificationEvent.MaterialChanged);
            observerAdapter.removeObserver(this, NotificationEvent.MaterialDeleted);
            observerAdapter.removeObserver(this, NotificationEvent.InContextEditing);
        }

        @Override
        public void materialAdded(ObjectHistoryID aID, final LibraryType aLibrary) {
            
            // runOnUiThread runs the Runnable at once if already on the UI thread and otherwise
            // posts it, so the grid and switch are only changed on the UI thread.
            mUIDispatcher.runOnUiThread(new Runnable() {
                
                public void run() {
                    // If the added material's library differs from the one shown, the flag follows
                    // it and the switch is synced. The switch listener then does the
                    // reload; otherwise the grid is reloaded directly.
                    boolean newLibraryType = (aLibrary == LibraryType.SKETCH);
                    // Example: the sketch library is shown (flag true) and a material is added to
                    // a different library, so the flag becomes false and the switch is unchecked
                    // to match.
                    if (isInSketchChecked != newLibraryType)
                    {
                        isInSketchChecked = newLibraryType;
                        adjustButtons();
                    }
                    else
                        reloadGrid();
                }
            });
        }
        
        @Override
        public void contextEditing(boolean aStart) {
            
            mUIDispatcher.runOnUiThread(new Runnable() {
                
                public void run() {
                    // aStart is not used; both the start and the end of in-context editing reload
                    // the whole grid.
                    reloadGrid();
                }
            });
        }

        @Override
        public void materialDeleted(ObjectHistoryID aID, LibraryType aLibrary) {
            
            mUIDispatcher.runOnUiThread(new Runnable() {
                
                public void run() {
                    // A deletion reloads the whole grid, while a change only refreshes the one
                    // item with the given ID.
                    reloadGrid();
                }
            });
        }

        @Override
        public void materialChanged(final ObjectHistoryID aID, LibraryType aLibrary) {
            mUIDispatcher.runOnUiThread(new Runnable() {
                
                public void run() {
                    // aID is final so this Runnable can capture it; the grid manager finds and
                    // redraws the single matching item.
                    mMaterialGridManager.reloadItem(aID);
                }
            });
        }
    }
    
    /**
     * Written on the GL thread by the add-material listener and read later on the UI thread, when
     * the new material is scrolled to and edited.
     */
    private ObjectHistoryID id = null;
    private MaterialPaletteViewNotificationObserver mObserver;
    
    private View mPaletteView = null;
    /**
     * Created in setUpContent; the observer callbacks, reloadGrid and checkForMaterials all use
     * it, so it must exist before anything can trigger a reload.
     */
    private MaterialGridManager mMaterialGridManager = null;
    private FormitSlidingDrawer mSlidingDrawer = null;

    
    // The appropriate palette view is displayed based on which material/properties radio button is selected
    private RadioGroup mPropertiesMaterialsRadioGroup = null;
    /**
     * Shown and hidden by mPaletteChangeListener; the image properties layout is shown only by
     * updateMaterialPaletteView.
     */
    private View properties_palette_layout, materials_palette_layout, building_program_palette_layout;
    private String locationDetails;
    private TextView mMaterialPaletteTitleText = null;
    private IPanelPresenter mPresenter = null;
    /**
     * One of the PANEL_TYPE_* values. It is set by the radio listener, by the drawer open and
     * close listeners, and by setActivePanel.
     */
    private int PANEL_TYPE;
    /**
     * Progress is divided by 100 to get the image alpha level, so a progress of 50 sends 0.5.
     */
    private SeekBar mTransparencySeekBar;
    private View image_properties_palette_layout;
    private VerticalOrderListView mVerticalOrderListView;
    private VerticalOrderGridAdapter mVerticalOrderGridAdapter;
    /**
     * The name field's original background and typeface are saved so that a multi-image selection
     * can blank them and a single selection can restore them.
     */
    private Drawable originalDrawable;
    private EditText mImageLayerNameEditText;
    private Typeface defaultTypeface;
    private CustomSwitch mInLibrarySketchSwitch;
    
    /**
     * Receives drawer open and close events and changes to the target or site area; set through
     * setDrawerListener.
     */
    private MaterialPaletteDrawerListener mDrawerListener;
    
    /**
     * The setup order matters. setUpHeader returns the edit button that setUpContent's mode
     * callback relabels. setUpContent creates the grid manager before setUpFooter sets the library
     * switch, whose listener may reload the grid. isInSketchChecked is stored before either of
     * them uses it.
     */
    public MaterialPaletteView(Context aContext, FireflyEventQueuer aGLDispatcher, Activity aUIDispatcher, IPanelPresenter aPanelPresenter,
                               boolean aIsInSketchChecked, IMaterialEditor aEditor) {
        
        super(aContext);
        
        mContext = aContext;
        mUIDispatcher = aUIDispatcher;
        mGLDispatcher = aGLDispatcher;
        mObserver = new MaterialPaletteViewNotificationObserver();
        isInSketchChecked = aIsInSketchChecked;
        mPresenter = aPanelPresenter;
        
        setPadding(0, 1, 1, 1);
        
        // With a root and attachToRoot set to true, inflate returns the root, so mPaletteView is
        // this view itself with the layout added as its children.
        mPaletteView = LayoutInflater.from(aContext).inflate(R.layout.panel_material_palette, this, true);
        
        Button editButton = setUpHeader(mPaletteView);
        
        mSlidingDrawer = (FormitSlidingDrawer) mPaletteView.findViewById(R.id.SlidingDrawer);
        Button button = (Button) mPaletteView.findViewById(R.id.slideHandleButton);  
        
        // When the drawer opens, the active panel type follows the visible layout and the drawer listener is notified
        mSlidingDrawer.setOnDrawerOpenListener(new FormitSlidingDrawer.OnDrawerOpenListener() {  
            @Override  
            public void onDrawerOpened() {
                // The drawer listener is told first, before PANEL_TYPE is updated.
                mDrawerListener.onDrawerOpen();
            	if(materials_palette_layout.getVisibility() == View.VISIBLE) {
                    PANEL_TYPE = PANEL_TYPE_MATERIALS;
            	} else if (properties_palette_layout.getVisibility() == View.VISIBLE) {
                    PANEL_TYPE = PANEL_TYPE_OBJECT;
                        // Opening onto the properties layout asks the presenter to refresh the
                        // object properties, because the selection may have changed while the
                        // drawer was closed.
                        mPresenter.objectPropertiesPanelNeedsUpdate(); 
            	} else if (building_program_palette_layout.getVisibility() == View.VISIBLE) {
                    PANEL_TYPE = PANEL_TYPE_BUILDING;
            	}
                // Checked only when assertions are enabled. If no layout is visible, PANEL_TYPE
                // keeps its previous value.
                assert(PANEL_TYPE != PANEL_TYPE_NONE);
           }  
        }); 
       
        mSlidingDrawer.setOnDrawerCloseListener(new FormitSlidingDrawer.OnDrawerCloseListener() { 
            @Override  
            public void onDrawerClosed() {
                mDrawerListener.onDrawerClosed();
                // Closing always resets the active panel, so getActivePanel reports
                // PANEL_TYPE_NONE until the drawer opens again or the radio group changes.
                PANEL_TYPE = PANEL_TYPE_NONE;
            }  
        });  
        
        setUpContent(mPaletteView, aEditor, editButton);
        
        setUpFooter(mPaletteView);
        
        setupPropertiesDialog(mPaletteView);
        
        LinearLayout levelView = (LinearLayout) mPaletteView.findViewById(R.id.level_layout);
        levelView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The level selection activity is only opened when area-by-level is on; otherwise
                // a click on the row does nothing.
                CheckBox areaByLevel = (CheckBox) mPaletteView.findViewById(R.id.level_enable_checkbox);
                if (areaByLevel.isChecked()){
                    Intent i = new Intent(getContext(), LevelSelectionActivity.class);
                    i.putExtra("SelectForObject", true);
                    // The presenter is told before the activity starts, so it knows that leaving
                    // this screen is non-disruptive.
                    mPresenter.onNonDisruptiveActivityStarted();
                    getContext().startActivity(i);
                }
            }
        });
        
        TextView locationText = (TextView) mPaletteView.findViewById(R.id.panel_material_palette_location_text);
        // The address is read once here and never refreshed by this view.
        locationDetails = FormItCore.inst().nativeGetBuildingAddress();
        locationText.setText(locationDetails);
        
        final EditText targetAreaText = (EditText) mPaletteView.findViewById(R.id.panel_material_palette_target_area_text);
        // Example: in metric, an engine value of 1076.391 becomes 100.0 here, and Double.toString
        // shows it as "100.0".
        mTargetArea = FormItCore.inst().nativeGetTargetBuildableArea();
        if (FormItCore.UnitType.METRIC.isEqualTo(FormItCore.inst().nativeUnitSystemGetType()))
            mTargetArea /= kSqmToSqfFactor;
        targetAreaText.setText(Double.toString(mTargetArea));
        int textLength = targetAreaText.getText().length();
        // Puts the cursor at the end of the prefilled text.
        targetAreaText.setSelection(textLength, textLength);
        targetAreaText.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A new target area is committed only when the field loses focus. The Done key
                // reaches this path through mActionListener, which clears focus.
                if (!hasFocus) {
                    if (!targetAreaText.getText().toString().isEmpty()) {
                        double newTargetArea;
                        try {
                            newTargetArea = Double.parseDouble(targetAreaText.getText().toString());
                        } catch (NumberFormatException e) {
                            // Text that is no number yet, such as "." or "-", is left like an
                            // empty field.
                            return;
                        }
                        // The comparison uses display units. The stored field keeps the display
                        // value, and only the copy sent to the engine is converted back, so 100 sq
                        // m is queued as about 1076.39.
                        if (mTargetArea != newTargetArea) {
                            mTargetArea = newTargetArea;
                            if (FormItCore.UnitType.METRIC.isEqualTo(FormItCore.inst().nativeUnitSystemGetType()))
                                newTargetArea *= kSqmToSqfFactor;
                        	// A final copy is made so the queued Runnable can capture the
                        	// converted value.
                        	final double targetArea = newTargetArea;
                            mGLDispatcher.queueEvent(new Runnable(){

                                @Override
                                public void run() {
                                    FormItCore.inst().nativeSetTargetBuildableArea(targetArea);
                                }
                            });
                            // Called on the UI thread right after the write is queued, not from
                            // inside the queued Runnable.
                            mDrawerListener.onBuildingAreaChanged();
                        }
                    }
                }
            }
        });
        // Done clears focus, which runs the focus listener above and commits the value.
        targetAreaText.setOnEditorActionListener(mActionListener);
        
        final EditText siteAreaText = (EditText) mPaletteView.findViewById(R.id.panel_material_palette_site_area_text);
        // Same flow as the target area: stored in display units and converted to the engine's
        // units only when written back.
        mSiteArea = FormItCore.inst().nativeGetTotalAreaOfSite();
        if (FormItCore.UnitType.METRIC.isEqualTo(FormItCore.inst().nativeUnitSystemGetType()))
            mSiteArea /= kSqmToSqfFactor;
        siteAreaText.setText(Double.toString(mSiteArea));
        siteAreaText.setOnFocusChangeListener(new OnFocusChangeListener() {
            
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!siteAreaText.getText().toString().isEmpty()) {
                        double newSiteArea;
                        try {
                            newSiteArea = Double.parseDouble(siteAreaText.getText().toString());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        // An unchanged value, such as after tabbing through the field, queues no
                        // engine write and raises no area-changed event.
                        if(mSiteArea != newSiteArea) {
                            mSiteArea = newSiteArea;
                            if (FormItCore.UnitType.METRIC.isEqualTo(FormItCore.inst().nativeUnitSystemGetType()))
                                newSiteArea *= kSqmToSqfFactor;
                            final double siteArea = newSiteArea;
                            mGLDispatcher.queueEvent(new Runnable (){
                
                                @Override
                                public void run() {
                                    FormItCore.inst().nativeSetTotalAreaOfSite(siteArea);
                                }
                            });
                            mDrawerListener.onBuildingAreaChanged();
                        }
                    }
                }
            }
        });
        siteAreaText.setOnEditorActionListener(mActionListener);
        
        // Sets the unit labels to match the current unit system.
        updateTargetAndSiteAreaUnits();
        
        // The drawer starts closed, so no section is active yet.
        PANEL_TYPE = PANEL_TYPE_NONE;
    }

    /**
     * Uses the engine's own area formatting instead of the factor-based conversion in the
     * constructor. mTargetArea and mSiteArea are not updated here, so the focus listeners still
     * compare against the last value loaded or committed.
     */
    public void updateTargetAndSiteAreaValues() {
        EditText targetAreaText = (EditText) mPaletteView.findViewById(R.id.panel_material_palette_target_area_text);
        double targetArea = FormItCore.inst().nativeGetTargetBuildableArea();
        final String targetAreaString = FormItCore.inst().nativeAreaValueToString(targetArea, false, false);
        targetAreaText.setText(targetAreaString);
        
        EditText siteAreaText = (EditText) mPaletteView.findViewById(R.id.panel_material_palette_site_area_text);
        double siteArea = FormItCore.inst().nativeGetTotalAreaOfSite();
        final String siteAreaString = FormItCore.inst().nativeAreaValueToString(siteArea, false, false);
        siteAreaText.setText(siteAreaString);
    }
        
    /**
     * Any unit system other than imperial gets square-metre labels.
     */
    public void updateTargetAndSiteAreaUnits() {
        TextView targetAreaUnitType = (TextView) mPaletteView.findViewById(R.id.panel_material_palette_target_area_unit_type);
        TextView siteAreaUnitType = (TextView) mPaletteView.findViewById(R.id.panel_material_palette_site_area_unit_type);
        if (FormItCore.UnitType.IMPERIAL.isEqualTo(FormItCore.inst().nativeUnitSystemGetType())) {
            targetAreaUnitType.setText(getResources().getString(R.string.sq_ft));
            siteAreaUnitType.setText(getResources().getString(R.string.sq_ft));
        } else {
            targetAreaUnitType.setText(getResources().getString(R.string.sq_m));
            siteAreaUnitType.setText(getResources().getString(R.string.sq_m));
        }
    }
    
    public int getActivePanel() {
        return PANEL_TYPE;
    }
    
    /**
     * Always checks the properties radio button, whatever type is passed. If that checks a
     * different button, the radio listener then overwrites PANEL_TYPE with PANEL_TYPE_OBJECT;
     * RadioGroup.check does nothing for the id that is already checked, so in that case the passed
     * value stays.
     */
    public void setActivePanel(int PANEL_TYPE) {
        this.PANEL_TYPE = PANEL_TYPE;
        mPropertiesMaterialsRadioGroup.check(R.id.panel_material_palette_properties_radio_btn);
    }
    
    private void setupPropertiesDialog(View aPaletteView) {
        
        
    }
    
    /**
     * Read by code outside this class to learn which library the grid shows.
     */
    protected boolean isSketchChecked() {
        
        return isInSketchChecked;
    }
    
    /**
     * Opens or closes the drawer with animation. Only panelType 0 (PANEL_TYPE_MATERIALS) also
     * selects a section; any other value leaves the radio group as it is.
     */
    public void toggleSlidingDrawer(int panelType) {
        mSlidingDrawer.animateToggle();
        switch (panelType) {
        case 0:
            mPropertiesMaterialsRadioGroup.check(R.id.panel_material_palette_material_radio_btn);
            break;
        default:
            //none yet
            break;
        }
    }
    
    /**
     * Wires the add and edit buttons and returns the edit button, so setUpContent can relabel it
     * when the grid's mode changes.
     */
    private Button setUpHeader(View aPaletteView) {
        
        Button editButton = (Button) aPaletteView.findViewById(R.id.panel_material_palette_edit_materials);
        editButton.setText(R.string.panel_material_palette_edit_button_edit);
        
        View.OnClickListener addMaterialListener = new View.OnClickListener() {
            
            // This click listener created to add new materials from within the materials palette
            public void onClick(View v) {
                
                // The new material is created on the GL thread. Its ID is then passed through the
                // id field to UI-thread code that is queued twice.
                mGLDispatcher.queueEvent(new Runnable() {
                    public void run() {
                        
                        id = FormItCore.inst().nativeOnMaterialAdded();
                        // The engine's MaterialAdded notification has already asked the UI thread
                        // to reload the grid, so the new material is edited after that reload.
                        mUIDispatcher.runOnUiThread(new Runnable() {
                            public void run() {
                                // post places the edit step behind messages already waiting on the
                                // UI queue, so it runs after the grid reload that the add
                                // notification asked for.
                                post(new Runnable() {
                                    public void run() {
                                        // The grid must be in edition mode for scrollToAndEdit to
                                        // open the new material for editing.
                                        if (mMaterialGridManager.getMode() != IMaterialModeManager.Mode.EDITION)
                                            mMaterialGridManager.setMode(IMaterialModeManager.Mode.EDITION);
                                        mMaterialGridManager.scrollToAndEdit(id);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        };
        aPaletteView.findViewById(R.id.panel_material_palette_add_material).setOnClickListener(addMaterialListener);
        
        View.OnClickListener editModeListener = new View.OnClickListener() {
            
            public void onClick(View v) {
                
                // Toggles between SELECTION and EDITION. Any other mode only trips the assertion
                // (when assertions are enabled) and is set again unchanged.
                IMaterialModeManager.Mode mode = mMaterialGridManager.getMode();
                if (mode == IMaterialModeManager.Mode.EDITION) {
                    mode = IMaterialModeManager.Mode.SELECTION;
                }
                else if (mode == IMaterialModeManager.Mode.SELECTION) {
                    mode = IMaterialModeManager.Mode.EDITION;
                }
                else {
                    assert(false);
                }

                // The mode-change callback registered in setUpContent then relabels the edit
                // button through goToMode.
                mMaterialGridManager.setMode(mode);
            }
        };
        editButton.setOnClickListener(editModeListener);
        return editButton;
    }
    
    private void setUpContent(View aPaletteView, IMaterialEditor aEditor, final Button aEditButton) {

        // The grid manager owns the GridView and its adapter, and gets the GL queue and the
        // material editor it needs to apply edits.
        mMaterialGridManager = new MaterialGridManager((GridView) aPaletteView.findViewById(R.id.panel_material_palette_grid), mGLDispatcher, aEditor);
        // Keeps the edit button's label in step with the grid mode, whether the change comes from
        // this button or from the add-material flow.
        mMaterialGridManager.setModeChangeCallback(new IMaterialModeManager.ModeChangeCallback() { public void OnModeChangeCallback(IMaterialModeManager.Mode aMode) { goToMode(aEditButton, aMode); }});
        
        // The first load uses the library flag passed to the constructor.
        reloadGrid();
      
    }
    
    private void setUpFooter(View aPaletteView)  {
        
        mInLibrarySketchSwitch = (CustomSwitch) aPaletteView.findViewById(R.id.panel_material_lib_sketch_switch);
        // The listener is attached before setChecked is called, so a state change below can reload
        // the grid at once.
        mInLibrarySketchSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        
        // Check the switch if it was previously in the sketch material selected
        if (isInSketchChecked) {
            mInLibrarySketchSwitch.setChecked(true);
        }
        else {
            mInLibrarySketchSwitch.setChecked(false);
        }

        // Adding listeners to the radio button... The on checkedlistener takes care of displaying the correct
        // layout based on the checked button
        materials_palette_layout = mPaletteView.findViewById(R.id.panel_material_palette_materials_layout);
        properties_palette_layout = mPaletteView.findViewById(R.id.panel_material_palette_properties_layout);
        building_program_palette_layout = mPaletteView.findViewById(R.id.panel_material_palette_building_program_layout);
        image_properties_palette_layout = mPaletteView.findViewById(R.id.panel_material_palette_image_properties_layout);
        mPropertiesMaterialsRadioGroup = ((RadioGroup) aPaletteView.findViewById(R.id.material_and_properties_selection_radio_group_layout));
        // Setting this listener does not fire it; the layouts keep their inflated visibility until
        // a button is checked.
        mPropertiesMaterialsRadioGroup.setOnCheckedChangeListener(mPaletteChangeListener);
        mMaterialPaletteTitleText = (TextView) aPaletteView.findViewById(R.id.panel_material_palette_title_text);
        // The title starts as the building program title until a section is chosen.
        mMaterialPaletteTitleText.setText(R.string.label_material_palette_building_program_title);
        
        //transparency slider listener
        mTransparencySeekBar = (SeekBar)aPaletteView.findViewById(R.id.image_transparency_seekbar);
        
        // fromUser is not checked, so setProgress from initializeImageLayerTransparencySeekBar
        // also queues an alpha update. imageLayerID is read when each Runnable runs on the GL
        // thread, not when it is queued.
        mTransparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                ((SketchEditorActivity)mContext).queueEvent(new Runnable() {
                    
                    @Override
                    public void run() {
                        // Only this path checks that at least one image layer exists before
                        // setting the alpha.
                        if(FormItCore.inst().nativeGetLayerCount()>0){
                            float imageTransparencyProgress = progress/100.0f;
                            // The last argument is false for every intermediate change and true
                            // only in onStopTrackingTouch, when the drag ends.
                            FormItCore.inst().nativeSetImageAlphaLevel(imageLayerID, imageTransparencyProgress, false);
                        }
                    }});
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                final float imageTransparencyProgress = seekBar.getProgress()/100.0f;
                ((SketchEditorActivity)mContext).queueEvent(new Runnable() {
                    
                    @Override
                    public void run() {
                        FormItCore.inst().nativeSetImageAlphaLevel(imageLayerID, imageTransparencyProgress, false);
                    }});
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final float imageTransparencyProgress = seekBar.getProgress()/100.0f;
                ((SketchEditorActivity)mContext).queueEvent(new Runnable() {
                    
                    @Override
                    public void run() {
                        FormItCore.inst().nativeSetImageAlphaLevel(imageLayerID, imageTransparencyProgress, true);
                    }});
            }
        });
        
        mVerticalOrderListView = (VerticalOrderListView) aPaletteView.findViewById(R.id.vertical_order_listView);
        // The list is filled from the engine's images, ordered with the highest mZPosition first.
        mVerticalOrderGridAdapter = new VerticalOrderGridAdapter(mContext, R.layout.vertical_order_grid_item, getSortedVerticalOrderList());
        mVerticalOrderListView.setAdapter(mVerticalOrderGridAdapter);
        mVerticalOrderListView.setDropListener(onDrop);
        mVerticalOrderListView.setRemoveListener(onRemove);
        // Between down and up, the parent may not intercept touches, so a drag in the reorder list
        // is not taken over by an enclosing scroller. The event is always forwarded to the list
        // and reported as consumed.
        mVerticalOrderListView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch(motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
                }
                view.onTouchEvent(motionEvent);

                return true;  
            }
        });
        mImageLayerNameEditText = (EditText) aPaletteView.findViewById(R.id.image_layer_name);
        // The typeface and background are saved before any multi-selection styling changes them.
        defaultTypeface = mImageLayerNameEditText.getTypeface();
        originalDrawable = mImageLayerNameEditText.getBackground();
        mImageLayerNameEditText.getBackground();
        // Done renames the current layer only when one is set (imageLayerID is not -1). The text
        // is read when the queued Runnable runs, and returning false leaves the default Done
        // handling in place.
        mImageLayerNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE && imageLayerID != -1) {
                    mGLDispatcher.queueEvent(new Runnable(){
                        @Override
                        public void run() {
                            FormItCore.inst().nativeSetImageName(imageLayerID, mImageLayerNameEditText.getText().toString());
                        }
                    });
                }
                return false;
            }
        });
    }
    /**
     * -1 means no image layer is selected.
     */
    private int imageLayerID = -1;
    /**
     * More than one entry in the active selection disables the name field and shows the
     * multiple-images hint in italic with no background. A single entry restores the saved
     * background and typeface and shows the name. With layerID -1 only the stored ID changes.
     */
    public void updateImageLayerNameText(int layerID, String mName){
        imageLayerID = layerID;
        if(imageLayerID != -1){
            int image_layers_selected[] = FormItCore.inst().nativeGetActiveSelection();
            if( image_layers_selected.length > 1){
                mImageLayerNameEditText.setText(null);
                mImageLayerNameEditText.setHint(R.string.material_palette_multiple_images_hint);
                mImageLayerNameEditText.setEnabled(false);
                // Style 2 is Typeface.ITALIC.
                mImageLayerNameEditText.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), 2);
                mImageLayerNameEditText.setBackgroundDrawable(null);
            }else{
                mImageLayerNameEditText.setText(mName);
                mImageLayerNameEditText.setHint(R.string.hint_properties_none_specified);
                mImageLayerNameEditText.setEnabled(true);
                mImageLayerNameEditText.setTypeface(defaultTypeface);
                mImageLayerNameEditText.setBackgroundDrawable(originalDrawable);
            }
        }
    }
    /**
     * Refreshes whichever section fits the current selection. A selected image forces the
     * properties section into image mode. Otherwise the properties or materials section is
     * refreshed, and the building section is switched over to properties.
     */
    public void updateMaterialPaletteView() {
        SelectionSet sset = FormItCore.inst().nativeGetSelectedImageData();
        // Stored before any engine writes the listeners may queue, so later rename and alpha
        // updates target this image.
        imageLayerID = sset.mSelectedImageId;
        updateTargetAndSiteAreaValues();
        updateTargetAndSiteAreaUnits();
        LinearLayout objectMsgLayout = (LinearLayout) findViewById(R.id.object_properties_selection_msg_layout);
        ScrollView objectDataLayout = (ScrollView) findViewById(R.id.object_properties_data_layout);
        ScrollView imageLayerLayout = (ScrollView) findViewById(R.id.panel_material_palette_image_properties_layout);
        TextView mMaterialPaletteTitleText = (TextView) findViewById(R.id.panel_material_palette_title_text);

        if(sset.mIsImageSelected){
            // setActivePanel always leaves PANEL_TYPE at PANEL_TYPE_OBJECT here, so the next check
            // holds whenever an image is selected.
            if(getActivePanel()!=MaterialPaletteView.PANEL_TYPE_OBJECT){
                setActivePanel(MaterialPaletteView.PANEL_TYPE_OBJECT);
            }
            if(getActivePanel()==MaterialPaletteView.PANEL_TYPE_OBJECT){

                // Runs after any radio change triggered above, which hides the image layout, so
                // the image layout is made visible last.
                objectMsgLayout.setVisibility(View.GONE);
                objectDataLayout.setVisibility(View.GONE);
                imageLayerLayout.setVisibility(View.VISIBLE);
                mMaterialPaletteTitleText.setText(R.string.label_material_palette_image_properties_title);
                updateVerticalBorderGrid();
                if(sset.mSelectedImageId!=-1){
                    ImageLayerData ild = FormItCore.inst().nativeGetImageData(sset.mSelectedImageId);
                    // Alpha is turned into slider progress by truncation: 0.355 gives 35.5, which
                    // the cast makes 35.
                    float transparencyProgress = ild.mAlphaLevel*100.0f;
                    initializeImageLayerTransparencySeekBar((int)transparencyProgress);
                    updateImageLayerNameText(sset.mSelectedImageId, ild.mName);
                };
            }
        } else if (!sset.mIsImageSelected && getActivePanel() == PANEL_TYPE_OBJECT){ 

            imageLayerLayout.setVisibility(View.GONE);
            mMaterialPaletteTitleText.setText(R.string.label_material_palette_object_properties_title);
            
            FormItCore.SelectionType selectionType = FormItCore.SelectionType.NONE;
            int[] objectType = FormItCore.inst().nativeGetActiveSelection();
            
            // A selection containing both type codes 4 and 7 is treated as no selection, so the
            // message layout is shown.
            if (contains(objectType, 4) && contains(objectType, 7)) {
                selectionType = FormItCore.SelectionType.NONE;
            } else {
                // Work out the selection type from the selected object types; other types are ignored.
                for (int anObjectType : objectType) {
                    // Bodies and instances outrank faces and edges, and a second solid makes it
                    // multi. Examples: [Face, Body] gives FACE and then BODY; [Body, Instance]
                    // gives BODY and then MULTI_SOLID; [Edge, Face] stays EDGE, because a face or
                    // edge only applies while the type is still NONE.
                    if ((FormItCore.ObjectType.objectTypeWithInt(anObjectType) == FormItCore.ObjectType.BodyType
                            || FormItCore.ObjectType.objectTypeWithInt(anObjectType) == FormItCore.ObjectType.InstanceType)) {
                        
                        if (selectionType == FormItCore.SelectionType.MULTI_SOLID || selectionType == FormItCore.SelectionType.BODY) {
                            selectionType = FormItCore.SelectionType.MULTI_SOLID;
                        } else {
                            selectionType = FormItCore.SelectionType.BODY;
                        }
                    } else {
                        if (FormItCore.ObjectType.objectTypeWithInt(anObjectType) == FormItCore.ObjectType.FaceType) {
                            if (selectionType == FormItCore.SelectionType.NONE)
                                selectionType = FormItCore.SelectionType.FACE;
                        } else if(FormItCore.ObjectType.objectTypeWithInt(anObjectType) == FormItCore.ObjectType.EdgeType) {
                            if (selectionType == FormItCore.SelectionType.NONE)
                                selectionType = FormItCore.SelectionType.EDGE;
                        }
                    }
                }
            }
            
            // With nothing usable selected, the prompt message replaces the property fields.
            if (selectionType == FormItCore.SelectionType.NONE) {
                objectMsgLayout.setVisibility(View.VISIBLE);
                objectDataLayout.setVisibility(View.GONE);
            } else {
                objectMsgLayout.setVisibility(View.GONE);
                objectDataLayout.setVisibility(View.VISIBLE);
                
                LinearLayout objectOnlyDataLayout = (LinearLayout) findViewById(R.id.object_properties_object_only_data_layout);
                // Made visible first and hidden again for faces and edges, so it ends up shown
                // only for solid selections.
                objectOnlyDataLayout.setVisibility(View.VISIBLE);
                if (selectionType == FormItCore.SelectionType.FACE) {
                    objectOnlyDataLayout.setVisibility(View.GONE);
                    updateObjectProperties(FormItCore.ObjectType.FaceType);
                } else if (selectionType == FormItCore.SelectionType.EDGE) {
                    objectOnlyDataLayout.setVisibility(View.GONE);
                    updateObjectProperties(FormItCore.ObjectType.EdgeType);
                } else {
                    
                    TextView tv = (TextView) findViewById(R.id.object_property_name_label);
                    EditText nameET = (EditText) findViewById(R.id.object_property_name);
                    // Fresh parameters are made on each call, so the centered gravity set for a
                    // multi-selection does not stay after a single object is selected again.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (selectionType == FormItCore.SelectionType.MULTI_SOLID) {
                        
                        tv.setText(R.string.material_palette_multiple_objects_label);
                        params.gravity = Gravity.CENTER;
                        tv.setTypeface(null, Typeface.NORMAL);
                        nameET.setVisibility(View.GONE);
                    } else {
                        
                        tv.setText(R.string.material_palette_object_name_label);
                        tv.setTypeface(null, Typeface.BOLD);
                        nameET.setVisibility(View.VISIBLE);
                    }
                    tv.setLayoutParams(params);
                    // Single and multi-solid selections both fill the fields as BodyType.
                    updateObjectProperties(FormItCore.ObjectType.BodyType);
                }
            }
                
        }
        else if(!sset.mIsImageSelected && getActivePanel() == PANEL_TYPE_BUILDING){
            // Leaving the building section for properties lets the radio listener ask the
            // presenter for a properties refresh.
            this.setActivePanel(PANEL_TYPE_OBJECT);
        } else if (getActivePanel() == PANEL_TYPE_MATERIALS) {
            // With no image selected and the materials section active, the grid is only reloaded
            // if it is empty. When the panel is PANEL_TYPE_NONE, nothing here is updated.
            checkForMaterials();
        }

    }
    
    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    private boolean contains(int[] objectType, final int input) {
        boolean result = false;
        
        for(int i = 0; i < objectType.length; i++){
            int currentValue = objectType[i];
           if(currentValue == input) {
               result = true;
               break;
           }
        }
        
        return result;
    }
    
    /**
     * Copies the engine's images into a new list and sorts it by descending mZPosition, so the top
     * layer comes first.
     */
    private ArrayList getSortedVerticalOrderList() {
        ArrayList vertical_order_list = new ArrayList<ImageLayerData>();
        vertical_order_list.clear();
        ImageLayerData[] layerData = FormItCore.inst().nativeGetAllImages();
        vertical_order_list.addAll(Arrays.asList(layerData)); 
        Collections.sort(vertical_order_list, new Comparator<ImageLayerData>(){
        
            @Override
            public int compare(ImageLayerData lhs, ImageLayerData rhs) {
                return lhs.mZPosition < rhs.mZPosition ? 1:-1;
            }
        });
        return vertical_order_list;
    }
    
    /**
     * Replaces all adapter contents with a freshly sorted list and tells the list view to redraw.
     */
    public void updateVerticalBorderGrid(){
        ArrayList<ImageLayerData> vertical_order_list = getSortedVerticalOrderList();
        //update the adapter
        mVerticalOrderGridAdapter.clear();
        mVerticalOrderGridAdapter.addAll(vertical_order_list);
        mVerticalOrderGridAdapter.notifyDataSetChanged(); 
    }
    
    private VerticalOrderListView.DropListener onDrop=new VerticalOrderListView.DropListener() { 
        public void drop(final int from, final int to) { 
        // The item is moved inside the adapter at once, so the list shows the new order before the
        // engine is updated.
        ImageLayerData item=mVerticalOrderGridAdapter.getItem(from); 
        
        mVerticalOrderGridAdapter.remove(item); 
        mVerticalOrderGridAdapter.insert(item, to);
        
        mGLDispatcher.queueEvent(new Runnable(){

            @Override
            public void run() {
                // The same from and to indices used on the adapter are passed to the engine.
                FormItCore.inst().nativeMoveImage(from, to);
            }
            
        });
       }
    };

    private VerticalOrderListView.RemoveListener onRemove=new VerticalOrderListView.RemoveListener() {
        public void remove(int which) {
                // Removes the item from the adapter only; no engine call is queued.
                mVerticalOrderGridAdapter.remove(mVerticalOrderGridAdapter.getItem(which));
        }
    };
    
    private void adjustButtons() {
                
        // Pushes the flag into the switch, whose listener reloads the grid when the state changes.
        mInLibrarySketchSwitch.setChecked(isInSketchChecked);
    }
    
    private void reloadGrid() {
        
        // The grid manager loads either the sketch library or the other library, depending on the
        // flag.
        mMaterialGridManager.reloadGrid(isInSketchChecked);
    }

    public void checkForMaterials() {
		// If there are no materials in the grid yet, reload it
    	if (mMaterialGridManager.mAdapter.getCount() == 0)
    		reloadGrid();
    }
    
    /**
     * Shared by the target and site area fields. Done clears focus, which makes their focus
     * listeners commit the value. Returning true consumes the action, and clearFocus hides the
     * keyboard itself.
     */
    private TextView.OnEditorActionListener mActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                clearFocus();
                handled = true;
            }
            return handled;
        }
    };
    
    // Shows the palette layout and title matching the checked radio button
    private RadioGroup.OnCheckedChangeListener mPaletteChangeListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            
            // Each case hides the image properties layout, so only updateMaterialPaletteView can
            // show it again.
            switch(checkedId) { 
            case R.id.panel_material_palette_material_radio_btn:
                
                materials_palette_layout.setVisibility(View.VISIBLE);
                properties_palette_layout.setVisibility(View.GONE);
                building_program_palette_layout.setVisibility(View.GONE);
                image_properties_palette_layout.setVisibility(View.GONE);
                mMaterialPaletteTitleText.setText(R.string.label_material_palette_materials_title);
                PANEL_TYPE = MaterialPaletteView.PANEL_TYPE_MATERIALS;
                // If there are no materials in the grid yet, reload it
                checkForMaterials();
                break;
            case R.id.panel_material_palette_properties_radio_btn:
                
                properties_palette_layout.setVisibility(View.VISIBLE);
                materials_palette_layout.setVisibility(View.GONE);
                building_program_palette_layout.setVisibility(View.GONE);
                image_properties_palette_layout.setVisibility(View.GONE);
                mMaterialPaletteTitleText.setText(R.string.label_material_palette_object_properties_title);
                PANEL_TYPE = MaterialPaletteView.PANEL_TYPE_OBJECT;
                // Switching to properties asks the presenter for a refresh, which may lead back to
                // updateMaterialPaletteView.
                mPresenter.objectPropertiesPanelNeedsUpdate();
                break;
            case R.id.panel_material_palette_building_program_radio_btn:
                
                properties_palette_layout.setVisibility(View.GONE);
                materials_palette_layout.setVisibility(View.GONE);
                image_properties_palette_layout.setVisibility(View.GONE);
                building_program_palette_layout.setVisibility(View.VISIBLE);
                mMaterialPaletteTitleText.setText(R.string.label_material_palette_building_program_title);
                // The building section needs no refresh; its fields are filled in the constructor
                // and by updateTargetAndSiteAreaValues.
                PANEL_TYPE = MaterialPaletteView.PANEL_TYPE_BUILDING;
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * The label names the next action: SELECTION mode offers edit and EDITION mode offers done.
     */
    private void goToMode(Button aModeSwitcher, IMaterialModeManager.Mode aMode) {
        
        if (aMode == IMaterialModeManager.Mode.SELECTION) {
            aModeSwitcher.setText(R.string.panel_material_palette_edit_button_edit);
        } else if (aMode == IMaterialModeManager.Mode.EDITION) {
            aModeSwitcher.setText(R.string.panel_material_palette_edit_button_done);
        } else {
            assert(false);
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch that reaches the panel dismisses a visible custom toast. Returning false lets
        // children still receive the gesture.
        CustomToast.cancelCustomToast();
        return false;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // Touches that no child handles are consumed while the drawer is open, and clearing focus
        // commits any field being edited. While the drawer is closed they fall through to the
        // views behind.
        if (mSlidingDrawer.isOpened()) {
            handled = true;
            clearFocus();
        }
        return handled;
    }
    
    @Override
    public void onAttachedToWindow() {
        // Plays a 100 ms slide-in each time the panel is attached.
        Animation resize = AnimationUtils.loadAnimation(getContext(), R.anim.from_x_100_to_0);
        resize.setDuration(100);
        mPaletteView.startAnimation(resize);
        // Subscribes before telling the engine the palette is shown, so material events that
        // follow are not missed.
        mObserver.addToEvents();
        mGLDispatcher.queueEvent(new Runnable(){

            @Override
            public void run()
            {
                FormItCore.inst().nativeOnToggleMaterialsPalette(true);
                
                
            }});
    }
    
    @Override
    public void onDetachedFromWindow() {
        
        // Mirrors onAttachedToWindow: unsubscribes, then queues the notice that the palette is
        // hidden.
        mObserver.removeFromEvents();
        mGLDispatcher.queueEvent(new Runnable(){

            @Override
            public void run()
            {
                FormItCore.inst().nativeOnToggleMaterialsPalette(false);
            }});
    }

    // Updates properties palette
    
    public void updateObjectProperties(final FormItCore.ObjectType aObjectType) {
        // Clearing focus first lets the name field's previous focus listener commit a pending edit
        // against the old properties before the fields are overwritten below.
        clearFocus();
        
        // Fetched on the UI thread. The listeners below capture this snapshot, so name changes are
        // compared against the name as it was at this call.
        final SelectedProperties sp = FormItCore.inst().nativeGetPropertiesForSelected();
        
        if (FormItCore.inst().nativeIsSingleGroupInstanceSelection())
            mMaterialPaletteTitleText.setText(R.string.label_material_palette_instance_properties_title);
        else 
            mMaterialPaletteTitleText.setText(R.string.label_material_palette_object_properties_title);
        
        TextView objectPropertiesArea = (TextView) findViewById(R.id.object_properties_area); 
        TextView objectPropertiesLength = (TextView) findViewById(R.id.object_properties_length); 
        
        // The area and length views are filled for every object type, even where the row is
        // hidden.
        objectPropertiesArea.setText(sp.area);
        objectPropertiesLength.setText(FormItCore.inst().nativeGetEdgeLength());
        
        if (aObjectType == FormItCore.ObjectType.BodyType) {
            final EditText nameET = ((EditText) findViewById(R.id.object_property_name));
            nameET.setText(sp.name);
            TextView volumeView = (TextView) findViewById(R.id.object_property_volume);
            volumeView.setText(sp.volume);
            
            // The listeners are replaced on every call. They call nativeSetObjectName directly on
            // the UI thread rather than through mGLDispatcher, and only when the text differs from
            // the snapshot name.
            nameET.setOnFocusChangeListener(new OnFocusChangeListener() {
    
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String newName = nameET.getText().toString();
                        if (!sp.name.equals(newName)) {
                            FormItCore.inst().nativeSetObjectName(newName);
                        }
                    }
                }
            });
            
            nameET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String newName = nameET.getText().toString();
                        if (!sp.name.equals(newName)) {
                            FormItCore.inst().nativeSetObjectName(newName);
                        }
                    }
                    // Returning false keeps the default Done handling after the rename.
                    return false;
                }
            });
             
            CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    // The engine flag and both presenter calls run together inside one queued
                    // Runnable. The area rows change right away on the UI thread.
                    mGLDispatcher.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeIncludeSelectedInLevelsCalculations(isChecked);
                            mPresenter.objectPropertiesPanelNeedsUpdate(); 
                            mPresenter.onLevelCheckChanged(isChecked);
                        }
                    });
                    isCheckedProcessor(isChecked);
                }
            };
             
            CheckBox areaByLevel = (CheckBox) findViewById(R.id.level_enable_checkbox);
            TextView areaByLevelText = (TextView) findViewById(R.id.object_property_area_by_level_label);
            
            // The area-by-level controls are hidden while a group is being edited.
            if (SketchEditorActivity.groupEditModeActive) {
                areaByLevel.setVisibility(GONE);
                areaByLevelText.setVisibility(GONE);
            } else {
                areaByLevel.setVisibility(VISIBLE);
                areaByLevelText.setVisibility(VISIBLE);
            }
            
            // Area rows follow the engine's current flag, where any non-zero value means on.
            isCheckedProcessor(sp.isCalculatingAreaByLevel != 0);
                     
            // The listener is removed while the box is set programmatically, so loading the value
            // does not queue an engine write or presenter update.
            areaByLevel.setOnCheckedChangeListener(null);
            areaByLevel.setChecked(sp.isCalculatingAreaByLevel != 0);
            areaByLevel.setOnCheckedChangeListener(checkBoxListener);
            
            // For solids, the area row's visibility is left to isCheckedProcessor and the length
            // row is hidden.
            findViewById(R.id.length_property_layout).setVisibility(View.GONE);
        } else if (aObjectType == FormItCore.ObjectType.FaceType) {
            // Faces always show area and hide length; edges below do the opposite.
            findViewById(R.id.area_property_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.length_property_layout).setVisibility(View.GONE);
        } else if (aObjectType == FormItCore.ObjectType.EdgeType) {
            findViewById(R.id.length_property_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.area_property_layout).setVisibility(View.GONE);
        }
    }
    /**
     * Because the seek bar listener ignores fromUser, this also queues an alpha write for the
     * selected layer.
     */
    public void initializeImageLayerTransparencySeekBar(int progress){
        mTransparencySeekBar.setProgress(progress);
    }
    
    /**
     * The level row, area row and both delimiters are shown or hidden together by the
     * area-by-level flag.
     */
    private void isCheckedProcessor(boolean isChecked) {
        if (isChecked) {
            findViewById(R.id.level_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.area_property_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.area_delimiter_top).setVisibility(View.VISIBLE);
            findViewById(R.id.area_delimiter_bottom).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.level_layout).setVisibility(View.GONE);
            findViewById(R.id.area_property_layout).setVisibility(View.GONE);
            findViewById(R.id.area_delimiter_top).setVisibility(View.GONE);
            findViewById(R.id.area_delimiter_bottom).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void clearFocus() {
        // Kill the keyboard.
        InputMethodManager inputManager;
        inputManager = (InputMethodManager) this.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // findFocus returns null when no child has focus; the keyboard is then left alone and only
        // super.clearFocus runs.
        View currentFocus = findFocus();

        if (currentFocus != null) 
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

        // Taking focus away from an edit field runs its focus listener, which is how area and name
        // edits get committed.
        super.clearFocus();
    }
    
    /**
     * Must be called before the drawer is toggled or an area field loses focus with a changed
     * value.
     */
    public void setDrawerListener(MaterialPaletteDrawerListener aDrawerListener) {
       mDrawerListener = aDrawerListener; 
    }
    
    /**
     * Implemented by the owner of the panel to hear about drawer state and area changes made here.
     */
    public interface MaterialPaletteDrawerListener {
        public void onBuildingAreaChanged();

        public void onDrawerOpen();

        public void onDrawerClosed();
    }
}
