/*
 * Single-method callback through which implementers react to a level edit.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

public interface ILevelUI {
	void onLevelEdited();
}
