/*
 * Radial menu button for extrude. It queues the core tool-pressed call with the drag-face tool's
 * integer code, then reports the extrude action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class ExtrudeMenuButton extends BaseMenuButton {
	public ExtrudeMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_rotate_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// A missing queuer skips only the native call; the handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.DRAG_FACE.getInt());
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.EXTRUDE_MENU);
			}
		});
	}
}
