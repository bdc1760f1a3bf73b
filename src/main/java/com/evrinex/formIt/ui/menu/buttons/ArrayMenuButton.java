/*
 * Radial menu button that asks the presenter to show the add-array dialog at the normalized screen
 * position captured at construction, then reports the array action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;

public class ArrayMenuButton extends BaseMenuButton {
	public ArrayMenuButton(Context context, final BaseRadialMenu parent, 
			final IPanelPresenter aPresenter, 
			final double aNormScreenObjPosX, final double aNormScreenPosY) {
		
		super(context, parent, R.drawable.button_array_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog uses the position fixed when the menu was built, not one read at
				// click time.
				aPresenter.showAddArrayObjectDialog(aNormScreenObjPosX, aNormScreenPosY);
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.ARRAY_MENU);
			}
		});
	}
}
