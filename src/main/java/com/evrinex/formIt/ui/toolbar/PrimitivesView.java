/*
 * Bottom toolbar that switches between a main control bar and three sub-bars (primitives, 3D
 * sketch, sun control), each shown alongside a back button. The host Context must be a
 * SketchEditorActivity. Clicks on shape buttons are queued through its queueEvent to tell
 * FormItCore which tool is active, and the pressed icon is then set back on the UI thread. Two
 * icon maps, filled once during initialization, give each of the ten shape buttons its pressed and
 * normal drawable, and kAllButtons lists those same ids for clearing the selection. enable and
 * disable switch the clickability and icons of the five main buttons.
 */
package com.evrinex.formIt.ui.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.builder.LocationPopupMenuBuilder;
import com.evrinex.formIt.builder.OverflowPopupMenuBuilder;
import com.evrinex.formIt.builder.SnapsPopupMenuBuilder;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.FormItCore.ToolType;
import com.evrinex.formIt.ui.dialog.Import3DModelsDialog;
import com.evrinex.formIt.util.CustomToast;

import java.util.WeakHashMap;

public class PrimitivesView extends LinearLayout implements View.OnClickListener {

	// Toolbar Layouts for Different steps of toolbar
	private LinearLayout mMainControlToolbarLayout;
	private LinearLayout mSunControlToolbarLayout;
	private LinearLayout mPrimitiveContextualActionbar;
	private LinearLayout m3DSketchContextualActionbar;
	private LinearLayout mBackButtonLayout;

	/**
	 * Handed to the SunControlView only when that view is first built in showSunControlToolbar. It
	 * must therefore be set before the sun bar is first shown, because later calls to
	 * setViewClickListener do not reach an existing sun view.
	 */
	private ISunControllerViewClickListener viewClickListener;

	// Toolbar button for buttons of Toolbar
	private ImageButton btn_toolbarCreateGeometry, btn_toolbar3DSketch,
			btn_toolbar_snaps, btn_toolbar_location, btn_toolbar_suncontrol;
	
	/**
	 * Pressed drawable per shape button, filled by setupImageButton. selectButtonWithResId unboxes
	 * its lookup, so only registered buttons may be selected.
	 */
	private WeakHashMap<ImageButton, Integer> selectedIcons;
	/**
	 * Normal drawable per shape button, read by deselectButtonWithResId under the same
	 * registration rule as selectedIcons.
	 */
	private WeakHashMap<ImageButton, Integer> deselectedIcons;

	// Reference to the owner activity
	private Context context;

	/**
	 * The ten shape button ids registered in initializeBottomActionBar, walked by
	 * deselectAllButtons. An id added here must also go through setupImageButton, or its map
	 * lookup returns null and unboxing throws.
	 */
	private static int[] kAllButtons = { R.id.toolbar_add_polyline_btn,
		R.id.toolbar_add_arc_btn, R.id.toolbar_add_spline_btn, R.id.toolbar_add_rectangle_btn,
		R.id.toolbar_addcircle_btn, R.id.toolbar_cube_btn, R.id.toolbar_cylinder_btn, R.id.toolbar_pyramid_btn,
		R.id.toolbar_dome_btn, R.id.toolbar_roof_btn};
	
	// Tag of the sun control view
	private static final Integer TOOLBAR_TAG_SUNCONTROL = 2;
	/**
	 * Null until showSunControlToolbar first runs; updateSunControlUI checks for that before
	 * forwarding.
	 */
	private SunControlView sunControlView;

	public PrimitivesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflates the toolbar layout into this LinearLayout itself. This must happen before
		// initializeBottomActionBar, since every findViewById there searches the inflated
		// children.
		LayoutInflater.from(this.context).inflate(
				R.layout.custom_bottom_actionbar, this);

		initializeBottomActionBar();
	}

	/**
	 * Initialize the bottom toolbar
	 */
	public void initializeBottomActionBar() {
		// Layouts whose visibility the mode methods switch. Each mode method shows exactly one of
		// the main, primitives, 3D sketch or sun bars, and the back layout is visible for all of
		// them except the main bar.
		mMainControlToolbarLayout = (LinearLayout) findViewById(R.id.main_control_toolbar_layout);
		mSunControlToolbarLayout = (LinearLayout) findViewById(R.id.toolbar_suncontrol_layout);
		mBackButtonLayout = (LinearLayout) findViewById(R.id.back_btn_layout);
		m3DSketchContextualActionbar = (LinearLayout) findViewById(R.id.sketch_3d_contextual_actionbar);
		mPrimitiveContextualActionbar = (LinearLayout) findViewById(R.id.primitives_contextual_actionbar);

		// The maps must exist before the setupImageButton calls below fill them.
		deselectedIcons = new WeakHashMap<ImageButton, Integer>();
		selectedIcons = new WeakHashMap<ImageButton, Integer>();

		// 3D sketch button
		btn_toolbar3DSketch = (ImageButton) findViewById(R.id.toolbar_3d_sketch_btn);
		btn_toolbar3DSketch.setOnClickListener(this);

		btn_toolbarCreateGeometry = (ImageButton) findViewById(R.id.toolbar_creategeometry_btn);
		btn_toolbarCreateGeometry.setOnClickListener(this);

		// Sun control button
		btn_toolbar_suncontrol = (ImageButton) findViewById(R.id.toolbar_suncontrol_btn);
		btn_toolbar_suncontrol.setOnClickListener(this);

		// location pop up menu
		btn_toolbar_location = (ImageButton) findViewById(R.id.toolbar_location_btn);
		btn_toolbar_location.setOnClickListener(this);

		// Snaps pop menu
		btn_toolbar_snaps = (ImageButton) findViewById(R.id.toolbar_snaps_btn);
		btn_toolbar_snaps.setOnClickListener(this);

		// Overflow button
		findViewById(R.id.toolbar_overflow_btn).setOnClickListener(this);

		// Back button
		findViewById(R.id.toolbar_back_btn).setOnClickListener(this);

		// add primitives buttons
		setupImageButton(R.id.toolbar_add_polyline_btn,
				R.drawable.toolbar_3d_sketch_line_btn_pressed,
				R.drawable.toolbar_3d_sketch_line_btn_normal);
		
		setupImageButton(R.id.toolbar_add_arc_btn,
				R.drawable.toolbar_arc_btn_pressed,
				R.drawable.toolbar_arc_btn_normal);
		
		setupImageButton(R.id.toolbar_add_spline_btn,
				R.drawable.toolbar_spline_btn_pressed,
				R.drawable.toolbar_spline_btn_normal);
		
		setupImageButton(R.id.toolbar_add_rectangle_btn,
				R.drawable.toolbar_rectangle_btn_pressed,
				R.drawable.toolbar_rectangle_btn_normal);

		setupImageButton(R.id.toolbar_addcircle_btn,
				R.drawable.toolbar_circle_btn_pressed,
				R.drawable.toolbar_circle_btn_normal);
		
		setupImageButton(R.id.toolbar_cube_btn,
				R.drawable.toolbar_cube_btn_pressed,
				R.drawable.toolbar_cube_btn_normal);
		
		setupImageButton(R.id.toolbar_cylinder_btn,
				R.drawable.toolbar_cylinder_btn_pressed,
				R.drawable.toolbar_cylinder_btn_normal);

		setupImageButton(R.id.toolbar_pyramid_btn,
				R.drawable.toolbar_pyramid_btn_pressed,
				R.drawable.toolbar_pyramid_btn_normal);
		
		setupImageButton(R.id.toolbar_dome_btn,
				R.drawable.toolbar_dome_btn_pressed,
				R.drawable.toolbar_dome_btn_normal);
		
		setupImageButton(R.id.toolbar_roof_btn,
				R.drawable.toolbar_prism_btn_pressed,
				R.drawable.toolbar_prism_btn_normal);

	}
	
	/**
	 * Adds ImageButton for ID and determines the icon for selected
	 * state and deselected state
	 * @param buttonID
	 * @param pressedID
	 * @param normalID
	 */
	private void setupImageButton(int buttonID, int pressedID, int normalID) {
		// Every shape button shares this view as its click listener, so its taps route through
		// onClick(View).
		ImageButton button = (ImageButton) findViewById(buttonID);
		button.setOnClickListener(this);
		selectedIcons.put(button, pressedID);
		deselectedIcons.put(button, normalID);
	}
	
	/**
	 * Selects the specific button based on its view id
	 * @param resid
	 */
	private void selectButtonWithResId(int resid, boolean deselectOthers) {
		if (deselectOthers) {
			deselectAllButtons();
		}
		ImageButton btn = (ImageButton) findViewById(resid);
		// Unboxing the Integer throws if resid was never registered through setupImageButton. With
		// deselectOthers true, every shape button is reset first, so only this one shows its
		// pressed icon.
		int pressedid = selectedIcons.get(btn);
		btn.setImageResource(pressedid);
	}
	
	/**
	 * Deselect the button with the particular view id
	 * @param resid
	 */
	private void deselectButtonWithResId(int resid) {
		ImageButton btn = (ImageButton) findViewById(resid);
		int normalid = deselectedIcons.get(btn);
		btn.setImageResource(normalid);
	}
	
	
	/**
	 * Posts the native cancel of the in-progress shape through the activity's queueEvent instead
	 * of calling FormItCore directly. The cast requires the owning Context to be a
	 * SketchEditorActivity.
	 */
	private void shapeCancel(){
		((SketchEditorActivity) context).queueEvent(new Runnable() {
	    	@Override
			public void run() {
				FormItCore.inst().nativeOnShapeCancel();
	    	}
		});
	}
	
	/**
	 * Deselect all buttons of the toolbar
	 */
	public void deselectAllButtons(){
		for (int resId : kAllButtons) {
			deselectButtonWithResId(resId);
		}
	}


	/**
	 * On Back action of the user
	 */
	public void onBack() {
		// Returns to the main bar and cancels any shape in progress, but leaves the shape buttons'
		// icons as they are. disable relies on this method to reset the mode.
		Import3DModelsDialog.is3DModelDownload = false;
		mBackButtonLayout.setVisibility(View.GONE);
		mMainControlToolbarLayout.setVisibility(View.VISIBLE);
		m3DSketchContextualActionbar.setVisibility(View.GONE);
		mSunControlToolbarLayout.setVisibility(View.GONE);
		mPrimitiveContextualActionbar.setVisibility(View.GONE);
		shapeCancel();
	}

	/**
	 * On Create Geometry button push
	 */
	public void onCreateMaterial() {
		// Shows the shape bar with every shape icon reset to normal. Unlike onBack and
		// onCreate3DSketch, it does not cancel the current shape.
		Import3DModelsDialog.is3DModelDownload = false;
		mBackButtonLayout.setVisibility(View.VISIBLE);
		mMainControlToolbarLayout.setVisibility(View.GONE);
		m3DSketchContextualActionbar.setVisibility(View.GONE);
		mSunControlToolbarLayout.setVisibility(View.GONE);
		mPrimitiveContextualActionbar.setVisibility(View.VISIBLE);
		deselectAllButtons();
	}

	/**
	 * On 3D sketch bottom bar selection
	 */
	public void onCreate3DSketch() {
		// Entering 3D sketch mode cancels any in-progress shape, as onBack does.
		Import3DModelsDialog.is3DModelDownload = false;
		mBackButtonLayout.setVisibility(View.VISIBLE);
		mMainControlToolbarLayout.setVisibility(View.GONE);
		m3DSketchContextualActionbar.setVisibility(View.VISIBLE);
		mSunControlToolbarLayout.setVisibility(View.GONE);
		mPrimitiveContextualActionbar.setVisibility(View.GONE);
		shapeCancel();
	}

	public void setViewClickListener(
			ISunControllerViewClickListener viewClickListener) {
		this.viewClickListener = viewClickListener;
	}

	/**
	 * On Suncontrol button push show the sun control bottom bar layout
	 */
	public void showSunControlToolbar() {
		Import3DModelsDialog.is3DModelDownload = false;
		mBackButtonLayout.setVisibility(View.VISIBLE);
		mMainControlToolbarLayout.setVisibility(View.GONE);
		mSunControlToolbarLayout.setVisibility(View.VISIBLE);
		m3DSketchContextualActionbar.setVisibility(View.GONE);
		mPrimitiveContextualActionbar.setVisibility(View.GONE);
		// Builds the sun view lazily, once, because an empty layout means it was never added. For
		// example, the first call adds it with tag 2 and id 1, and a second call finds one child
		// and only changes visibility.
		if (mSunControlToolbarLayout.getChildCount() == 0) {
			sunControlView = new SunControlView(context,
					((SketchEditorActivity) context),
					((SketchEditorActivity) context));
			sunControlView.setTag(TOOLBAR_TAG_SUNCONTROL);
			sunControlView.setId(1);
			sunControlView.setViewClickListener(viewClickListener);
			mSunControlToolbarLayout.addView(sunControlView);
		}
	}

	public void updateSunControlUI() {
		if (sunControlView != null)
			sunControlView.updateUI();
	}

	@Override
	public void onClick(final View button) {
		CustomToast.cancelCustomToast();	// Dismiss any existing tooltips

		Import3DModelsDialog.is3DModelDownload = false;

		// Show the status text immediately if this is a tool button
		switch (button.getId()) {
		// Tooltips are shown before the tool is set in the second switch. Ids outside these ten
		// shape buttons skip this switch with no tooltip.
		case R.id.toolbar_add_polyline_btn:
		case R.id.toolbar_add_arc_btn:
		case R.id.toolbar_add_spline_btn:
		case R.id.toolbar_add_rectangle_btn:
		case R.id.toolbar_addcircle_btn:
			((SketchEditorActivity) context).showCustomTooltip(context.getString(R.string.msg_sketch_tool_selection_tooltip), FormItCore.TooltipType.STATUS, true);
			break;
		case R.id.toolbar_cube_btn:
		case R.id.toolbar_cylinder_btn:
		case R.id.toolbar_pyramid_btn:
		case R.id.toolbar_dome_btn:
		case R.id.toolbar_roof_btn:
			((SketchEditorActivity) context).showCustomTooltip(context.getString(R.string.msg_primitive_placement_tooltip), FormItCore.TooltipType.STATUS, true);
			break;
		}

		// Continue on to do whatever
		switch (button.getId()) {
		// Java matches case labels by value, not by position, so the rectangle case placed after
		// default still handles its own id. The nine other shape buttons reach default and go
		// through onClick(int).
		case R.id.toolbar_3d_sketch_btn:
			onCreate3DSketch();
			break;

		case R.id.toolbar_creategeometry_btn:
			onCreateMaterial();
			break;

		case R.id.toolbar_suncontrol_btn:
			showSunControlToolbar();
			break;

		case R.id.toolbar_location_btn:
			LocationPopupMenuBuilder.createLocationPopupMenu(
					((SketchEditorActivity) context), button,
					((SketchEditorActivity) context),
					((SketchEditorActivity) context)).show();
			break;

		case R.id.toolbar_snaps_btn:
			SnapsPopupMenuBuilder.createSnapsPopupMenu(context, button,
					((SketchEditorActivity) context)).show();
			break;

		case R.id.toolbar_overflow_btn:
			OverflowPopupMenuBuilder.createOverflowPopupMenu(
					(SketchEditorActivity) context, button,
					(SketchEditorActivity) context, "").show();
			break;

		case R.id.toolbar_back_btn:
			onBack();
			break;

		// Every id reaching here is one of the nine non-rectangle shape buttons, since those are
		// the only other views registered with this listener.
		default:
			onClick(button.getId());
			break;
		// Rectangle needs its own branch because ButtonIDToToolType has no rectangle entry and
		// would yield NONE. Otherwise this branch follows the same queue-then-select sequence as
		// onClick(int).
		case R.id.toolbar_add_rectangle_btn:
			((SketchEditorActivity) context).queueEvent(new Runnable() {

			@Override
			public void run() {
				FormItCore.inst().nativeOnToolPressed(ToolType.RECTANGLE.getInt());
				((SketchEditorActivity)context).runOnUiThread(new Runnable(){

					@Override
					public void run() {
						selectButtonWithResId(R.id.toolbar_add_rectangle_btn, true);
					}
					
				});
			}
			
		});
			break;
		}
	}
	/**
	 * Maps nine shape button ids to a ToolType; any other id, rectangle included, gives NONE.
	 */
	private static class ButtonIDToToolType
    {
        private static ToolType get(int id)
        {
            ToolType type;
            switch (id)
            {
                case R.id.toolbar_add_polyline_btn:
                    type = ToolType.POLYLINE;
                    break;
                case R.id.toolbar_add_arc_btn:
                   type = ToolType.ARC;
                   break;
                case R.id.toolbar_add_spline_btn:
                   type = ToolType.SPLINE;
                   break;
                case R.id.toolbar_addcircle_btn:
                    type = ToolType.CIRCLE;
                    break;                
                case R.id.toolbar_cube_btn:
                	type = ToolType.CREATE_CUBE;
                	break;
                case R.id.toolbar_cylinder_btn:
                	type = ToolType.CREATE_CYLINDER;
                    break;
                case R.id.toolbar_pyramid_btn:
                	type = ToolType.CREATE_PYRAMID;
                	break;
                case R.id.toolbar_dome_btn:	      
                	type = ToolType.CREATE_DOME;
                	break;
                case R.id.toolbar_roof_btn:
                	type = ToolType.CREATE_ROOF;
                	break;
                default:
                	type = ToolType.NONE;
                	break;
            }
            return type;
        } 
    }
	/**
	 * Sends the tool change to FormItCore through queueEvent, then uses runOnUiThread to set the
	 * pressed icon, so the icon changes on the UI thread and only after the native call returns.
	 * For example, tapping the cube button calls nativeOnToolPressed with CREATE_CUBE's int, then
	 * shows the cube's pressed icon with the other nine reset.
	 */
	private void onClick(final int buttonID) {
		final SketchEditorActivity sea = (SketchEditorActivity)context;
		sea.queueEvent(new Runnable(){

			@Override
			public void run() {
				FormItCore.inst().nativeOnToolPressed(ButtonIDToToolType.get(buttonID).getInt());
				
				sea.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						selectButtonWithResId(buttonID, true);
					}
				});
			}
		});			
		
	}

	/**
	 * Calls onBack first so the main bar is showing and any shape is cancelled, then makes the
	 * five main buttons unclickable and swaps in their disabled icons. The overflow and back
	 * buttons are not touched.
	 */
	public void disable() {
		onBack();
		btn_toolbar3DSketch.setClickable(false);
		btn_toolbar_location.setClickable(false);
		btn_toolbar_snaps.setClickable(false);
		btn_toolbar_suncontrol.setClickable(false);
		btn_toolbarCreateGeometry.setClickable(false);
		btn_toolbar3DSketch.setImageResource(R.drawable.ic_action_formit_disable_3dsketch);
		btn_toolbar_location.setImageResource(R.drawable.ic_action_formit_disable_location);
		btn_toolbar_snaps.setImageResource(R.drawable.ic_action_formit_disable_snap);
		btn_toolbar_suncontrol.setImageResource(R.drawable.ic_action_formit_disable_lighting);
		btn_toolbarCreateGeometry.setImageResource(R.drawable.ic_action_formit_disable_creategeometry);
	}

	/**
	 * Restores the clickability and selector drawables of the five main buttons; it does not
	 * change which bar is visible.
	 */
	public void enable() {
		btn_toolbar3DSketch.setClickable(true);
		btn_toolbar_location.setClickable(true);
		btn_toolbar_snaps.setClickable(true);
		btn_toolbar_suncontrol.setClickable(true);
		btn_toolbarCreateGeometry.setClickable(true);
		btn_toolbar3DSketch.setImageResource(R.drawable.selector_toolbar_3d_sketch_btn);
		btn_toolbar_location.setImageResource(R.drawable.selector_toolbar_location_btn);
		btn_toolbar_snaps.setImageResource(R.drawable.selector_toolbar_snaps_btn);
		btn_toolbar_suncontrol.setImageResource(R.drawable.selector_toolbar_suncontrol_btn);
		btn_toolbarCreateGeometry.setImageResource(R.drawable.selector_toolbar_creategeometry_btn);
	}

}
