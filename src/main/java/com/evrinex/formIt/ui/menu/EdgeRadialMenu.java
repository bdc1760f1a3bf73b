/*
 * Radial menu for a tapped edge with a single delete button, which is enabled only when the tap
 * data says the edge can be deleted.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.DeleteMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class EdgeRadialMenu extends BaseRadialMenu {
	private static final int radiusInDps = 110;

	public EdgeRadialMenu(Context context, TapData tapData, FireflyEventQueuer eventQueuer,
						  BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler) {

		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);

		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();

		// Add menu buttons
		DeleteMenuButton removeButton = new DeleteMenuButton(context, this);
		// tapData is read here without a null check, so it must be non-null. A one-slot list gets
		// a 360-degree separation, which puts the button at the top of the circle.
		removeButton.setEnabled(tapData.canEdgeBeDeleted);

		// Add menu buttons to base menu
		menuButtons.add(removeButton);

		generate(menuButtons);
	}
}
