/*
 * Radial menu button that deletes the selection. It queues the core's menu delete call on the
 * parent's event queuer, then reports the delete action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class DeleteMenuButton extends BaseMenuButton {
	public DeleteMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_context_delete_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified, so
				// the menu reacts even though nothing was deleted.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnMenuDeletePressed();
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.DELETE_MENU);
			}
		});
	}
}
