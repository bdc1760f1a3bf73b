/*
 * Common base for radial menu buttons: it requires a parent menu and draws the given drawable as a
 * fitted, unpadded background.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.widget.ImageView;

import com.evrinex.formIt.ui.BaseImageButton;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;

public class BaseMenuButton extends BaseImageButton {
	public BaseMenuButton(Context context, BaseRadialMenu parent, int iconDrawableId) {
		super(context);
		
		// An explicit throw, so a null parent fails even when assertions are disabled.
		if(parent == null) {
			throw new AssertionError("Parent Can't be null");
		}
		
		this.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.setPadding(0, 0, 0, 0);
		this.setBackgroundResource(iconDrawableId);
	}
}
