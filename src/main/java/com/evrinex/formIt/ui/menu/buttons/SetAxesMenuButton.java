/*
 * Builds the radial-menu button that starts setting axes. A click queues the native set-axes
 * request on the parent menu's event queuer, then reports SETAXES_MENU to the parent's
 * button-pressed handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Button that initiates a set axes action.
 */
public class SetAxesMenuButton extends BaseMenuButton {

    public SetAxesMenuButton(Context context, final BaseRadialMenu parent) {
        super(context, parent, R.drawable.button_context_set_axes);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                // The native call is skipped when the parent supplies no queuer, but the handler
                // notification below still runs.
                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeOnMenuSetAxesPressed();
                        }
                    });
                }

                // This runs after queueing on every click.
                parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.SETAXES_MENU);
            }

        });

    }

}
