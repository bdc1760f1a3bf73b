/*
 * Radial menu with paste, set-axes and area-select buttons placed in the last three of eight
 * slots. Only paste depends on the tap data.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.menu.buttons.AreaSelectMenuButton;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.ui.menu.buttons.SetAxesMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class QuarterRadialMenu extends BaseRadialMenu {

	private static final int radiusInDps = 110;

	public QuarterRadialMenu(Context context, TapData tapData, FireflyEventQueuer eventQueuer,
							 double aNormPosX, double aNormPosY,
							 BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler) {

		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);

		// Evaluated only when assertions are enabled; when they are off, a null tapData gets past
		// this line and is caught by the null check below.
		assert(tapData.canPaste);

		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();

		// Create the menu buttons
		PasteMenuButton pasteButton = new PasteMenuButton(context, this, aNormPosX, aNormPosY);

		// We can always rotate / change the grid
		SetAxesMenuButton gridRotateMenuButton = new SetAxesMenuButton(context, this);
		AreaSelectMenuButton lassoMenuButton = new AreaSelectMenuButton(context, this, aNormPosX, aNormPosY);

		// Add menu buttons to base menu
		menuButtons.add(null); // 0
		// Five leading nulls push the buttons to slots 5, 6 and 7, at 225, 270 and 315 degrees
		// from the top, so together they span one 90-degree quarter of the circle.
		menuButtons.add(null); // 1
		menuButtons.add(null); // 2
		menuButtons.add(null); // 3
		menuButtons.add(null); // 4
		menuButtons.add(pasteButton);
		menuButtons.add(gridRotateMenuButton);
		menuButtons.add(lassoMenuButton);

		// Only paste reacts to the tap data; set-axes and area-select are not changed here.
		if (tapData != null)
			pasteButton.setEnabled(tapData.canPaste);

		generate(menuButtons);
	}
}
