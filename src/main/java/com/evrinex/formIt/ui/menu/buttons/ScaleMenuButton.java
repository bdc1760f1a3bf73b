/*
 * Builds the radial-menu button that starts a scale. A click defers the native scale request
 * through the parent menu's event queuer, then passes SCALE_MENU to the parent's button-pressed
 * handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Button that initiates a scale action.
 */
public class ScaleMenuButton extends BaseMenuButton {

    public ScaleMenuButton(Context context, final BaseRadialMenu parent) {
        super(context, parent, R.drawable.button_scale);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                // A null queuer means the native scale call never happens, while the handler is
                // still notified.
                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeOnMenuScalePressed();
                        }
                    });
                }

                // This is reached on every click, whether or not the queuer existed.
                parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.SCALE_MENU);
            }

        });

    }

}
