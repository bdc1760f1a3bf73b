/*
 * Radial menu button that pastes at the normalized tap position. The queued runnable calls the
 * core paste and then the activity's worldHasChanged, so the change is signalled only after the
 * paste call returns; the press handler is notified once the runnable has been handed to the
 * queuer.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class PasteMenuButton extends BaseMenuButton {
	public PasteMenuButton(Context context,
			final BaseRadialMenu parent, 
			final double aNormPosX,
			final double aNormPosY) {
		
		super(context, parent, R.drawable.button_paste_background);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FireflyEventQueuer queuer = parent.getEventQueuer();
				// With no queuer neither the paste nor the world-change signal happens, yet the
				// handler is still notified.
				if (queuer != null) {
					queuer.queueEvent(new Runnable() {
						@Override
						public void run() {
							// context must be a SketchEditorActivity, or the cast after this call
							// throws ClassCastException inside the queued runnable.
							FormItCore.inst().nativeOnPastePressed(aNormPosX, aNormPosY);
							((SketchEditorActivity)context).worldHasChanged();
						}
					});
				}
				
				parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.PASTE_MENU);
			}
		});
	}
}
