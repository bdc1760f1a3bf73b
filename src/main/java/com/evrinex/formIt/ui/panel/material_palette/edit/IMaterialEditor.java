package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.app.DialogFragment;

import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;

/**
 * Hosts material editing fragments; only one object can be under edit at a time.
 */
public interface IMaterialEditor {
	/**
	 * Allows to push another editing fragment
	 * on top of the current one
	 */
	void setEditingFragment(DialogFragment aEditingFragment);
	
	/**
	 * Starts to edit required id
	 * Opens fragment and shows modal view
	 * Note, there can be only ONE element scheduled for editing
	 * if there's more, previous attempt for editing will be closed
	 */
	void startEditing(ObjectHistoryID aObjToEdit, boolean aIsNew);
	
	/**
	 * Ends the edit begun by startEditing.
	 */
	void stopEditing();
}
