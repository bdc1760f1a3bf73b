/*
 * Radial menu button that starts a move. It queues the core's menu move call on the parent's event
 * queuer, shows a status tooltip, and then reports the move action to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class MoveMenuButton extends BaseMenuButton {
	public MoveMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_move_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// With no queuer only the native call is skipped; the tooltip and handler
				// notification still run.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnMenuMovePressed();
						}
					});
				}
			
				((SketchEditorActivity)context).showCustomTooltip(context.getResources().getString(
						R.string.move_tooltip_message), 
						FormItCore.TooltipType.STATUS, false);
				
				// Reached only if context is a SketchEditorActivity; otherwise the tooltip cast
				// above throws ClassCastException first.
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.MOVE_MENU);
			}
		});
	}
}
