/*
 * Builds the radial-menu button that starts a rotate. A click hands the native rotate request to
 * the parent menu's event queuer, then reports ROTATE_MENU to the parent's button-pressed handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Button that initiates a rotate action.
 */
public class RotateMenuButton extends BaseMenuButton {

    public RotateMenuButton(Context context, final BaseRadialMenu parent) {
        super(context, parent, R.drawable.button_rotate_background);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                // Without a queuer the native rotate call is skipped, but the handler below is
                // still told of the press.
                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeOnMenuRotatePressed();
                        }
                    });
                }

                // This runs on every click, whether or not the native request was queued.
                parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.ROTATE_MENU);
            }

        });

    }

}
