package com.evrinex.formIt.ui.panel.material_palette;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.LevelData;
import com.evrinex.formIt.core.nativeStructs.LevelList;
import com.evrinex.formIt.ui.panel.material_palette.edit.ILevelUI;

import java.util.ArrayList;

/**
 * Lists the scene's levels for editing. With "SelectForObject" set, rows get checkboxes and
 * closing applies the checked levels to the selected solids. Otherwise levels can only be added,
 * deleted or moved. Closing is driven by the action mode, not the activity.
 */
public class LevelSelectionActivity extends Activity implements ILevelUI {
	
	boolean isForObject;
	
	public static final double LEVEL_MAXIMUM_ELEVATION_FEET = 15000.0;
	public static final double LEVEL_MAXIMUM_ELEVATION_METER = 5000.0;
	public static final int LEVEL_MAXIMUM_LEVEL_NUMBER = 500;
	
	private LevelSelectionAdapter adapter = null;
	ArrayList<LevelData> levelList; 
	
	/**
	 * _editedOutside holds the scene's modified flag on entry and _editedInside records edits made
	 * here. Together they decide whether the flag is reset when leaving.
	 */
	boolean _editedInside,_editedOutside;
	
	private ListView levelSelectionList;	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		levelList = new ArrayList<LevelData>();
		
		//TO determine whether the editing is done on an object or sketch
		isForObject = getIntent().getBooleanExtra("SelectForObject", false);
		
		// Set the right callbacks for the action modes
		
		startActionMode(isForObject ? objectSelectionActionModeCallback : sketchSelectionActionModeCallback);
		
		// The layout must be set before findViewById below, and the list view id must exist in
		// both layouts.
		setContentView(isForObject ? R.layout.object_level_select_activity : R.layout.sketch_level_select_activity);
		
		// The adapter keeps this same levelList instance, so levelList is only ever cleared and
		// refilled, never reassigned.
		adapter = new LevelSelectionAdapter(LevelSelectionActivity.this, levelList, LevelSelectionActivity.this, isForObject);
		// Read before any edit here, so a session without changes can restore the "unmodified"
		// state on exit.
		_editedOutside = FormItCore.inst().nativeSceneWasModified();
		_editedInside = false;
		
		levelSelectionList = (ListView)findViewById(R.id.properties_level_select_list_view);
		levelSelectionList.setAdapter(adapter);
		levelSelectionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				
				// position indexes levelList, which the adapter keeps sorted highest elevation
				// first.
				final LevelData currentSelectedLevel = levelList.get(position);
				// Displaying Selected Name and Position.
				Toast.makeText(LevelSelectionActivity.this,"Item selected is " +position, Toast.LENGTH_SHORT).show(); 
				// open an level edit dialog here
				showEditHeightDialog(currentSelectedLevel);
							
			}
		});
		// Set the action bar to show the home button without a title, in list navigation mode
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Must run after the adapter exists, because loading ends with
        // adapter.notifyDataSetChanged().
        loadLevelsData();

        mCancelled = false;
	}

	/**
	 * load the Level data to the list view from the native layer
	 */
	private void loadLevelsData() {
		// The list is refilled in place rather than replaced, because the adapter holds a
		// reference to it.
		levelList.clear();
		LevelList allLevels;
			allLevels = FormItCore.inst().nativeGetLevelList(true);
			for(LevelData levelAtPos : allLevels.itemList) {
				// Inserting at index 0 reverses the native order, but the adapter re-sorts by
				// descending elevation in notifyDataSetChanged anyway.
				levelList.add(0, levelAtPos);
			}
		
		// notifyDataSetChanged causes the UI to redraw with the new items.
		adapter.notifyDataSetChanged();
		
	}
	
	/*
	 * Show the edit level height dialog
	 */
	private void showEditHeightDialog(final LevelData currentSelectedLevel) {
		final Dialog dialog = new Dialog(LevelSelectionActivity.this,R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_edit_level);
		dialog.setTitle(R.string.set_level_height);
		
		TextView levelName = (TextView)dialog.findViewById(R.id.edit_level_name);
		levelName.setText(currentSelectedLevel.getName());
		final EditText levelHeight = (EditText)dialog.findViewById(R.id.edit_level_height);
		// The elevation is shown as text in the current unit system and parsed back with
		// nativeStringToLinearValue, so both directions use the same format.
		levelHeight.setText(FormItCore.inst().nativeLinearValueToString(currentSelectedLevel.getElevation()));
		
		Button dialogButtonSet = (Button) dialog.findViewById(R.id.dialogButtonSet);
	    dialogButtonSet.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	String newLevelHeight = levelHeight.getText().toString();
	        	// check the user input whether it is a valid value !!
	        	Double newValue = FormItCore.inst().nativeStringToLinearValue(newLevelHeight);
	        	// null means the text could not be parsed. The alert is shown and the edit dialog
	        	// stays open.
	        	if (newValue == null) {
	        		showAlertMessage(getString(R.string.level_invalid_format_title),getString(R.string.level_invalid_format_message));
	        	}
	        	else {
	        		// check whether the new height is out of bound
	        		if (checkAndAlertElevationBound(newValue)) {
	        			// check if the new height will cause more than one level at the same elevation
	        			if (!levelExistsAtElevation(newValue)) {
	        				// levelExistsAtElevation also checks the level being edited, so
	        				// re-entering its current elevation is reported as a duplicate. The
	        				// local entry and the native level are updated first, then the list is
	        				// reloaded from native data.
	        				currentSelectedLevel.setElevation(newValue);
			        		FormItCore.inst().nativeUpdateLevel(currentSelectedLevel.getId(), newValue);
			        		adapter.notifyDataSetChanged();
			        		adapter.updateListForChange();
			        		loadLevelsData();
			        		_editedInside = true;
			        		dialog.dismiss();
	        			}
	        			else {
	        				showAlertMessage(getString(R.string.level_duplicated_title),getString(R.string.level_duplicated_message));
	        			}
	        		}
	        	}
	        }
	    });
	    Button dialogButtonCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
	    dialogButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * check whether there is the same existing level with the input elevation 
	 */
	public boolean levelExistsAtElevation(double newElevation) {
		// Exact double comparison: only identical values count as the same elevation.
		for(LevelData currentLevel: levelList)		
		{
			if (currentLevel.getElevation() == newElevation) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * check if adding more levels to the existing levels will overpass the maximum number of levels (currently 500)
	 * @param numberOfNewLevels
	 * @return true if adding the levels will not make the total level number exceed the limit
	 */
	private boolean checkAndAlertNumberOfLevels(int numberOfNewLevels) {
		// Counts the local list. For example, 499 levels plus 1 passes, and 500 plus 1 alerts and
		// returns false.
		if (levelList.size() + numberOfNewLevels > LEVEL_MAXIMUM_LEVEL_NUMBER) {
			showAlertMessage(getString(R.string.level_maximum_level_number_title),getString(R.string.level_maximum_level_number_message));
    		return false;
		}
		return true;
	}
	
	/**
	 * check if the new elevation is out of bound
	 * @param newElevation newly edited elevation value to be checked 
	 * @return true if the new elevation is in the range
	 */
	private boolean checkAndAlertElevationBound(double newElevation) {
		boolean result = false;
		// The range is [-bound, bound] inclusive. In feet, 15000 passes and 15000.5 fails; in any
		// other unit system the bound is 5000.
		int _nUnitSystem = FormItCore.inst().nativeUnitSystemGetType();
		double bound = 0;
		
		//check the input height, if higher than the limit of the scene
		//or lower than the negative limit
		//15000 FT for FEET and 5000 m for METER; unit system 0 is feet
		if(_nUnitSystem == 0)
			bound = LEVEL_MAXIMUM_ELEVATION_FEET;
		else
			bound = LEVEL_MAXIMUM_ELEVATION_METER;
		
		if(newElevation > bound){
			if(_nUnitSystem == 0)
				//alert message to show elevation must be less than or equal to 15000 FEET
				showAlertMessage(getString(R.string.level_maximum_elevation_title),getString(R.string.level_maximum_level_elevation_feet_message));
			else
				//alert message to show elevation must be less than or equal to 5000 METER
				showAlertMessage(getString(R.string.level_maximum_elevation_title),getString(R.string.level_maximum_level_elevation_meter_message));
		}
		else if(newElevation < -bound){
			if(_nUnitSystem == 0)
				//alert message to show elevation must be greater than or equal to -15000 FEET
				showAlertMessage(getString(R.string.level_minimum_elevation_title),getString(R.string.level_minimum_level_elevation_feet_message));
			else
				//alert message to show elevation must be greater than or equal to -5000 METER
				showAlertMessage(getString(R.string.level_minimum_elevation_title),getString(R.string.level_minimum_level_elevation_meter_message));
		}
		else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * The OK button has an empty listener, so pressing it only dismisses the alert.
	 */
	private void showAlertMessage(String title, String message) {
		AlertDialog alertDialog = new AlertDialog.Builder(LevelSelectionActivity.this).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	      }
		});
		alertDialog.show();
	}
	
	private void markAll() {
		// getChildCount covers only rows currently attached to the list view, so rows outside it
		// keep their state. setChecked fires the adapter's listener, which updates
		// LevelData.isSelected.
		for (int i = 0; i < levelSelectionList.getChildCount(); i++){
			RelativeLayout rl = (RelativeLayout)levelSelectionList.getChildAt(i);
			CheckBox cb = (CheckBox) rl.findViewById(R.id.levelSelectionCheckBox);
			cb.setChecked(true);
			_editedInside = true;
		}	
	}
	
	private void unMarkAll() {
		for (int i = 0; i < levelSelectionList.getChildCount(); i++){
			RelativeLayout rl = (RelativeLayout)levelSelectionList.getChildAt(i);
			CheckBox cb = (CheckBox) rl.findViewById(R.id.levelSelectionCheckBox);
			cb.setChecked(false);
			_editedInside = true;
		}
	}
	
	/**
	 * set the selected elements (object) to the selected levels, then add a new level on top
	 */
	public void addNewLevel(){
				// In object mode the checked levels are pushed to the selected elements before the
				// new level is added.
				if(isForObject){
					
					ArrayList<Integer> intList = new ArrayList<Integer>();
					for(LevelData currentLevel: levelList) {
						if(currentLevel.getIsSelected() != 0)
							intList.add(currentLevel.getId());
					}
					int size = intList.size();
					FormItCore.inst().nativeSetSelectedElementsLevels(intList, size);
				}
				
				double maxElevation = FormItCore.inst().nativeGetMaxElevation();
				double delta = FormItCore.inst().nativeGetDefaultLevelHeight();
				
				// The count check runs first and && short-circuits, so at most one alert appears.
				if (checkAndAlertNumberOfLevels(1) && checkAndAlertElevationBound(maxElevation + delta)) {
					FormItCore.inst().nativeAddLevels(delta, maxElevation,1);
					_editedInside = true;
					loadLevelsData();
					adapter.notifyDataSetChanged();
				}
	}
	
	/**
	 * open up a popup dialog allowing users to specify how many levels to add, and the 
	 * distance between each level based on a specified base level
	 */
	public void addMultipleLevels() {
		final int levelListSize = levelList.size();
		final Dialog dialog = new Dialog(LevelSelectionActivity.this,R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_add_multiple_level);
		
		//action for increased/reduce level base number
		final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.levelNumberPicker);
		picker.setMinValue(1);	
		// The picker value counts levels from the bottom. levelList is highest first, so value 1
		// is the lowest level and value levelListSize is the highest.
		picker.setMaxValue(levelListSize);
		// Blocking descendant focus keeps the picker's text field from taking focus, so the value
		// changes only through the wheel or the buttons below.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setWrapSelectorWheel(false);
		picker.setClickable(true);
		
		//level selector up
		ImageButton levelSelectorUpBtn = (ImageButton) dialog.findViewById(R.id.levelSelectorUpBtn);
		levelSelectorUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentValue = picker.getValue();
				// With wrapping off, both buttons clamp at the picker's range. "Up" lowers the
				// value by one and "down" raises it.
				if(currentValue > picker.getMinValue()) {
					currentValue = currentValue - 1;
					picker.setValue(currentValue);
				}
			}
		});	
		
		//level selector down
		ImageButton levelSelectorDownBtn = (ImageButton) dialog.findViewById(R.id.levelSelectorDownBtn);
		levelSelectorDownBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int currentValue = picker.getValue();
				if(currentValue < picker.getMaxValue()) {
					currentValue = currentValue + 1;
					picker.setValue(currentValue);
				}
			}
		});
		
		//cancel button
		Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_multi_level_button_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		//set button
		Button setBtn = (Button) dialog.findViewById(R.id.dialog_multi_level_button_set);
		setBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				final EditText numberOfLevels = (EditText)dialog.findViewById(R.id.editNumberOfLevels);
				String numberOfLevelString = numberOfLevels.getText().toString();
				int how_many;
				try {
					how_many = Integer.parseInt(numberOfLevelString);
				} catch (NumberFormatException e) {
					showAlertMessage(getString(R.string.level_invalid_format_title),getString(R.string.level_invalid_format_message));
					return;
				}
				// Uses the native level count, not levelList. For example, with 480 levels up to
				// 20 may be added. Zero or negative input gets the same maximum-number alert.
				int maxLevelsAvalaible = LEVEL_MAXIMUM_LEVEL_NUMBER - FormItCore.inst().nativeGetNumLevels(); 
				if (how_many <=0 || how_many > maxLevelsAvalaible) {
					showAlertMessage(getString(R.string.level_maximum_level_number_title),getString(R.string.level_maximum_level_number_message));
				}
				else {
					final EditText distanceBetweenLevels = (EditText)dialog.findViewById(R.id.editDistanceBetweenLevels);
					String distance = distanceBetweenLevels.getText().toString();
					Double distanceDouble = FormItCore.inst().nativeStringToLinearValue(distance);
					//check for invalid format
					if (distanceDouble != null) {
						int startAt = picker.getValue();
						// Converts the bottom-based picker value to a list index. For example, 5
						// levels with picker 2 gives index 3, the second-lowest level.
						LevelData startAtLevel = levelList.get(levelListSize - startAt);
						// For example, base 10, distance 3 and 4 levels give top 22, with new
						// levels at 13, 16, 19 and 22.
						double topLevel = startAtLevel.getElevation() + distanceDouble * how_many;
						//check if the top level is out of vertical bound
						if (!checkAndAlertElevationBound(topLevel))
							return;
						//check if any new level will cause more than one level at the same elevation.
						for(double i = startAtLevel.getElevation() + distanceDouble; i <= topLevel; i+= distanceDouble) {
							if (levelExistsAtElevation(i)) {
								showAlertMessage(getString(R.string.level_duplicated_title),getString(R.string.level_duplicated_message));
								return;
							}
						}
						FormItCore.inst().nativeAddLevels(distanceDouble, startAtLevel.getElevation(), how_many);
						_editedInside = true;
						loadLevelsData();
						adapter.notifyDataSetChanged();
						dialog.dismiss();
					}
					else {
						showAlertMessage(getString(R.string.level_invalid_format_title),getString(R.string.level_invalid_format_message));
					}
				}
			}
		});
		dialog.show();
	}
	
	private boolean mCancelled = false;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// The flag is set before super dispatches the key, so it is already true when the back
		// press ends the action mode and onDestroyActionMode runs.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_UP)) {
			mCancelled = true;
		}
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Only the scene-modified flag is restored. Native level changes made in this activity are not
	 * undone here.
	 */
	public void onCancelPressed() {
			if(!_editedOutside)
				FormItCore.inst().nativeResetSceneWasModified();
			this.finish();
	}
	
	/*
	 * Menu Action Mode Callback for Objects being selected
	 */
	private ActionMode.Callback objectSelectionActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			
			ArrayAdapter<CharSequence> levelByAdapter = ArrayAdapter.createFromResource(LevelSelectionActivity.this,
			        R.array.level_order_by_values, android.R.layout.simple_spinner_dropdown_item);
			View v = LevelSelectionActivity.this.getLayoutInflater().inflate(R.layout.action_bar_edit_level_spineer, null);
			final Spinner spinner = (Spinner) v.findViewById(R.id.level_spinner);
		
			spinner.setAdapter(levelByAdapter);
			mode.setCustomView(v);
    		spinner.setSelection(0, false);
    		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    			// Function called when a Spinner Item is selected: mark or unmark all levels
    			@Override
    			public void onItemSelected(AdapterView<?> parent, View view, int position,
    					long id) {
    				// Spinner entry 0 checks all rows and entry 1 unchecks them.
    				switch (position) {
    				case 0:
    					markAll();
    					break;
    				case 1:
    					unMarkAll();
    					break;
    				}
    			}

    			@Override
    			public void onNothingSelected(AdapterView<?> parent) {

    			}
    		});
    		
			getMenuInflater().inflate(R.menu.level_menu, menu);
			return true; 
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false: the menu needs no update after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.new_level:
					addNewLevel();
					break;
					
				case R.id.new_multiple_level:
					addMultipleLevels();
					break;

				default:
					// Unknown items are left unhandled.
					return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Normal exit: only if something changed here, the checked levels are sent to the
			// selected solids.
			if ( ! mCancelled ) {
				if (_editedInside){
					ArrayList<Integer> intList = new ArrayList<Integer>();
					for(LevelData currentLevel: levelList) {
						if(currentLevel.getIsSelected() != 0)
							intList.add(currentLevel.getId());
					}
					// The native call takes a primitive int array plus its length.
					int levels[] = new int[intList.size()];
					for(int i=0; i<intList.size(); i++)			
					{
						levels[i] = intList.get(i);
					}
					FormItCore.inst().nativeSetLevelsToSelectedSolids(levels, intList.size());
				}
				
				// Edits made here keep the scene marked as modified.
				if(!_editedInside && !_editedOutside)
					FormItCore.inst().nativeResetSceneWasModified();
				
				LevelSelectionActivity.this.finish();
			}
			else
			{
				onCancelPressed();
			}
		}
		
	
	};

	/*
	 * Menu Action Mode Callback for Sketches being selected
	 */
	private ActionMode.Callback sketchSelectionActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			getMenuInflater().inflate(R.menu.level_menu, menu);
			return true; 
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.new_level:
					addNewLevel();
					break;

				case R.id.new_multiple_level:
					addMultipleLevels();
					break;

				default:
					return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			if ( ! mCancelled ) {
				
				if(!_editedInside && !_editedOutside)
					FormItCore.inst().nativeResetSceneWasModified();
				
				LevelSelectionActivity.this.finish();
			}
			else
			{
				onCancelPressed();
			}
		}
		
	
	};

	@Override
	public void onLevelEdited() {
		// Called by the adapter after a delete or a checkbox change.
		_editedInside = true;
		
	}	
}
