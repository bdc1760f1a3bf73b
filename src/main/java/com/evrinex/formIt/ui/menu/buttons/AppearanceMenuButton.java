/*
 * Radial menu button that toggles the appearance panel through the presenter, then tells the
 * parent menu's press handler that the appearance action was chosen.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;

public class AppearanceMenuButton extends BaseMenuButton {
	public AppearanceMenuButton(Context context, final BaseRadialMenu parent, final IPanelPresenter aPresenter) {
		super(context, parent, R.drawable.button_appearance_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is toggled before the handler hears of the press.
				aPresenter.toggleAppearancePanel();
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.APPEARANCE_MENU);
			}
		});
	}
}
