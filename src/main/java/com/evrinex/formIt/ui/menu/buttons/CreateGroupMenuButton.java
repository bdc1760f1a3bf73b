/*
 * Radial menu button that creates a group. It queues the core tool-pressed call with the group
 * context-menu tool's integer code, then reports the create-group action to the parent's press
 * handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class CreateGroupMenuButton extends BaseMenuButton {
	public CreateGroupMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_creategroup);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.GROUP_CONTEXTMENU.getInt());
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.CREATE_GROUP_MENU);
			}
		});
	}
}
