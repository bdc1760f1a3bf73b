/*
 * Radial menu button for offsetting a face. It queues the core tool-pressed call with the
 * offset-face tool's integer code, shows a status tooltip, and then reports the offset-face action
 * to the parent's press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class OffsetFaceMenuButton extends BaseMenuButton {
	public OffsetFaceMenuButton(Context context, final BaseRadialMenu parent) {
		super(context, parent, R.drawable.button_offset_face_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	
				
                FireflyEventQueuer queuer = parent.getEventQueuer();
				// With no queuer only the native call is skipped; the tooltip and handler
				// notification still run.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.OFFSET_FACE.getInt());
						}
					});
				}
				
				((SketchEditorActivity)context).showCustomTooltip(context.getResources().getString(
						R.string.offset_tooltip_message), 
						FormItCore.TooltipType.STATUS, false);
				
				// Reached only if context is a SketchEditorActivity; otherwise the tooltip cast
				// above throws ClassCastException first.
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.OFFSET_FACE_MENU);

			}
		});
	}
}
