/*
 * Radial menu button that resets the axes. It queues the core's reset-axes call on the parent's
 * event queuer, then reports the reset-axes action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class ResetAxesMenuButton extends BaseMenuButton {
	public ResetAxesMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_context_reset_axes);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnMenuResetAxesPressed();
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.RESETAXES_MENU);
			}
		});
	}
}
