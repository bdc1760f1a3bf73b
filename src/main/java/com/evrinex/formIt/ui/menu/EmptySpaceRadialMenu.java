/*
 * Radial menu for a tap on empty space, offering only a paste button whose enabled state follows
 * the paste flag in the tap data.
 */
package com.evrinex.formIt.ui.menu;

import android.content.Context;

import com.evrinex.formIt.core.nativeStructs.TapData;
import com.evrinex.formIt.ui.menu.buttons.BaseMenuButton;
import com.evrinex.formIt.ui.menu.buttons.PasteMenuButton;
import com.evrinex.formIt.util.FireflyEventQueuer;

import java.util.ArrayList;

public class EmptySpaceRadialMenu extends BaseRadialMenu {

	private static final int radiusInDps = 110;

	public EmptySpaceRadialMenu(Context context, TapData tapData, FireflyEventQueuer eventQueuer,
								double aNormPosX, double aNormPosY,
								BaseRadialMenu.IButtonPressedHandler aButtonPressedHandler) {

		super(context, radiusInDps, eventQueuer, aButtonPressedHandler);

		// The assert is evaluated only when assertions are enabled; otherwise a null tapData
		// passes here, and the null check below then leaves the button's enabled state untouched.
		assert(tapData.canPaste);

		ArrayList<BaseMenuButton> menuButtons = new ArrayList<BaseMenuButton>();
		PasteMenuButton pasteButton = new PasteMenuButton(context, this, aNormPosX, aNormPosY);
		menuButtons.add(pasteButton);

		if (tapData != null)
			pasteButton.setEnabled(tapData.canPaste);

		generate(menuButtons);
	}
}
