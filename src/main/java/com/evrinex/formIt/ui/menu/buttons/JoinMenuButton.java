/*
 * Radial menu button that joins objects. It queues the core's menu join call on the parent's event
 * queuer, then reports the join action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class JoinMenuButton extends BaseMenuButton {
	public JoinMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_join_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnMenuJoinPressed();
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.JOIN_MENU);
			}
		});
	}
}
