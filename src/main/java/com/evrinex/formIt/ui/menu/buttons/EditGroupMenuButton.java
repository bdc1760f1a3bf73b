/*
 * Radial menu button that enters group editing in context. It queues the core tool-pressed call
 * with that tool's integer code, then reports the edit-group action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class EditGroupMenuButton extends BaseMenuButton {
	public EditGroupMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_editgroup);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.GROUP_EDIT_IN_CONTEXT_CONTEXTMENU.getInt());
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.EDIT_GROUP_MENU);
			}
		});
	}
}
