/*
 * Radial menu for an image layer, with delete, paste, copy, move and rotate buttons in an
 * eight-slot circle. All except delete take their enabled state from the tap data.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.CopyMenuButton;
import com.evrinex.formIt.ui.menu.buttons.DeleteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.MoveMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.RotateMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class ImageLayerRadialMenu extends BaseRadialMenu {

	private static final int radiusInDps = 110;

	public ImageLayerRadialMenu(Context context, TapData tapData, FireflyEventQueuer eventQueuer,
								double aNormPosX, double aNormPosY,
								BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler) {

		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);

		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();

		// Create the menu buttons
		DeleteMenuButton removeButton = new DeleteMenuButton(context, this);
		PasteMenuButton pasteButton = new PasteMenuButton(context, this, aNormPosX, aNormPosY);
		CopyMenuButton copyButton = new CopyMenuButton(context, this);
		MoveMenuButton moveButton = new MoveMenuButton(context, this);
		RotateMenuButton rotateButton = new RotateMenuButton(context, this);

		// Add menu buttons to base menu
		menuButtons.add(removeButton);
		// With eight slots 45 degrees apart, delete is at the top (slot 0), paste at 135 degrees,
		// copy at 180, move at 270 and rotate at 315; slots 1, 2 and 5 stay empty.
		menuButtons.add(null);
		menuButtons.add(null);
		menuButtons.add(pasteButton);
		menuButtons.add(copyButton);
		menuButtons.add(null);
		menuButtons.add(moveButton);
		menuButtons.add(rotateButton);

		// The delete button is not set here, so its enabled state comes from its own class. A null
		// tapData leaves every button unchanged.
		if (tapData != null) {
			moveButton.setEnabled(tapData.canBeMoved);
			rotateButton.setEnabled(tapData.canRotate);
			pasteButton.setEnabled(tapData.canPaste);
			copyButton.setEnabled(tapData.canBeCopied);
		}

		generate(menuButtons);
	}
}
