package com.evrinex.formIt.ui.panel.material_palette;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.LevelData;
import com.evrinex.formIt.ui.panel.material_palette.edit.ILevelUI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Binds the level list shared with LevelSelectionActivity. Every notifyDataSetChanged re-sorts it
 * by descending elevation.
 */
public class LevelSelectionAdapter extends BaseAdapter {

	/**
	 * Static, so each new adapter overwrites the inflater used by all instances.
	 */
	private static LayoutInflater mLayoutInflater = null;
    private Context mContext;
    
    ArrayList<LevelData> levelList;
    private ILevelUI mLevelUI;
    private boolean displayCheckboxes;
    
    private class ViewHolder{
    	ImageButton deleteLevel;
    	TextView levelName;
    	TextView levelArea;
    	TextView levelHeight;
    	CheckBox checkBoxBtn;
    	
    }
    
	public LevelSelectionAdapter(Context context, ArrayList<LevelData> list, ILevelUI levelUI, boolean displayCheckboxes) {
		mContext = context;
		levelList = list;		
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLevelUI = levelUI;
		this.displayCheckboxes = displayCheckboxes;
	}

	@Override
	public int getCount() {
		return levelList.size();
	}

	@Override
	public Object getItem(int position) {
		return levelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift whenever the list is re-sorted or a row is removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
				
		ViewHolder viewHolder = null;
		//if the row is created for the first time, inflate the view present in the object_level_selection_row.xml
		if(convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.object_level_selection_row, null);
			viewHolder = new ViewHolder();
			viewHolder.deleteLevel = (ImageButton)convertView.findViewById(R.id.levelDeletionButton);
			viewHolder.levelName = (TextView)convertView.findViewById(R.id.levelName);
			viewHolder.levelArea = (TextView)convertView.findViewById(R.id.levelArea);
			viewHolder.levelHeight = (TextView)convertView.findViewById(R.id.levelHeight);
			viewHolder.checkBoxBtn = (CheckBox)convertView.findViewById(R.id.levelSelectionCheckBox);
			convertView.setTag(viewHolder);
			
		}
		// if the row is not recreated, reuse the view, since it has the same set of inflated components within it.
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		//Set the data for the each row in the listview
		viewHolder.levelName.setText(((LevelData)getItem(position)).getName());
		viewHolder.levelArea.setText(((LevelData)getItem(position)).getAreaStr());
		viewHolder.levelHeight.setText(((LevelData)getItem(position)).getElevationStr());
		
		// The listener is set on every bind so a recycled row acts on its current position.
		viewHolder.deleteLevel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last remaining level cannot be deleted; an alert is shown instead.
				if(levelList.size() > 1) {
					int uuid = ((LevelData)getItem(position)).getId();
					FormItCore.inst().nativeDeleteLevel(uuid);
					// The row is removed from the shared list directly and not reloaded from
					// native data.
					levelList.remove(position);
					mLevelUI.onLevelEdited();
					notifyDataSetChanged();
					updateListForChange();
				}
				else
					showAlert(mContext.getString(R.string.last_level_title),mContext.getString(R.string.last_level_message));			
			}
			
		});
		if (displayCheckboxes) {
			// drop the listener of a recycled row so it does not fire for its previous position
			viewHolder.checkBoxBtn.setOnCheckedChangeListener(null);
			// The state is applied while no listener is attached, so binding does not write back
			// into LevelData or mark an edit.
			viewHolder.checkBoxBtn.setChecked(((LevelData)getItem(position)).getIsSelected() != 0);
			viewHolder.checkBoxBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean ischecked) {
					levelList.get(position).setIsSelected(ischecked ? 1 : 0);
					mLevelUI.onLevelEdited();
				}
			}
			);
		}
		else {
			// INVISIBLE keeps the checkbox's space, so rows align the same in both modes.
			viewHolder.checkBoxBtn.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	public void showAlert(String title, String message)
	{
	    AlertDialog alertDialog = new AlertDialog.Builder(mContext).create();
	    alertDialog.setTitle(title);
	    alertDialog.setMessage(message);
	    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	      }
	   });
	    alertDialog.show();
	}
	
	//Here we add a function to redraw the
	//list view each time an item is modified
	@Override
	public void notifyDataSetChanged() {
		//sort the list based on the height
		Collections.sort(levelList, new LevelComparator());
		// Sorting here means every caller, including the activity, sees the list in display order.
		super.notifyDataSetChanged();
	}
	
	/**
	 * when adding\removing\Sorting levels, update the name of all levels.
	 */
	public void updateListForChange(){
		//sort the list based on the height
		Collections.sort(levelList, new LevelComparator());
		
		// Names run from the top down. For example, elevations 20, 10 and 0 become "Level 3",
		// "Level 2" and "Level 1".
		int size = levelList.size();
		int levelNameIndex = size;
		for (int i = 0; i <= size - 1; i++){
			LevelData currentLevel = levelList.get(i);
			currentLevel.setName("Level " + levelNameIndex--);
		}
	}	
	
	class LevelComparator implements Comparator<LevelData>
	{
	    @Override
	    public int compare(LevelData left, LevelData right) {
	        // Higher elevation sorts first. Equal elevations compare as 0 and keep their relative
	        // order, since Collections.sort is stable.
	        return left.getElevation() > right.getElevation() ? -1 : left.getElevation() < right.getElevation() ? 1 : 0;
	    }
	}	
}
