/*
 * Radial menu for a tapped face, with paste, appearance, move-face and rotate buttons in fixed
 * slots of an eight-slot circle. Their enabled states are taken from the tap data.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.menu.buttons.AppearanceMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.MoveFaceMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.RotateMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class FaceRadialMenu extends BaseRadialMenu {

	private static final int radiusInDps = 110;
	
	public FaceRadialMenu(Context context, TapData tapData,
						  FireflyEventQueuer eventQueuer,
						  IPanelPresenter aPresenter,
						  double aNormPosX, double aNormPosY,
						  BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler) {

		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);

		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();

		// Create the menu buttons
		PasteMenuButton pasteButton = new PasteMenuButton(context, this, aNormPosX, aNormPosY);
		AppearanceMenuButton appearanceButton = new AppearanceMenuButton(context, this, aPresenter);
		MoveFaceMenuButton moveButton = new MoveFaceMenuButton(context, this);
		RotateMenuButton rotateButton = new RotateMenuButton(context, this);

		// Add menu buttons
		menuButtons.add(null); // 0
		// Eight entries give 360 / 8 = 45 degrees per slot, and the nulls keep their angles empty.
		// Measured from the top, paste at slot 3 sits at 135 degrees, appearance at 225, move at
		// 270 and rotate at 315.
		menuButtons.add(null); // 1
		menuButtons.add(null); // 2
		menuButtons.add(pasteButton); // 3
		menuButtons.add(null); // 4
		menuButtons.add(appearanceButton); // 5
		menuButtons.add(moveButton); // 6
		menuButtons.add(rotateButton);

		// Without tap data no button state is changed; with it, rotate is always enabled and the
		// other buttons follow their own flags.
		if (tapData != null) {
			rotateButton.setEnabled(true);
			pasteButton.setEnabled(tapData.canPaste);
			moveButton.setEnabled(tapData.canBeMoved);
			appearanceButton.setEnabled(tapData.canChangeMaterial);
		}

		generate(menuButtons);
	}
}
