/*
 * Radial menu button that starts area selection at the normalized tap position. It queues the core
 * call on the parent's event queuer, shows a status tooltip, then notifies the press handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class AreaSelectMenuButton extends BaseMenuButton {
	public AreaSelectMenuButton(Context context, final BaseRadialMenu parent,
			final double aNormPosX, final double aNormPosY) {
		
		super(context, parent, R.drawable.button_area_select_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// With no queuer only the native call is skipped; the tooltip and the handler
				// notification still happen.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							FormItCore.inst().nativeOnMenuAreaSelectPressed(aNormPosX, aNormPosY);
						}
					});
				}
				((SketchEditorActivity)context).showCustomTooltip(context.getResources().getString(
						R.string.areaselect_tooltip_message), 
						FormItCore.TooltipType.STATUS, false);
				// The cast just above requires context to be a SketchEditorActivity; any other
				// Context throws ClassCastException before this call is reached.
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.AREA_SELECT_MENU);
			}
		});
	}
}
