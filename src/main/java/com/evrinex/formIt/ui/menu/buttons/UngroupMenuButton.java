/*
 * Builds the radial-menu button for ungrouping. A click queues the native tool-press call with the
 * UNGROUP_CONTEXTMENU tool's integer code on the parent menu's event queuer, then reports
 * UNGROUP_MENU to the parent's button-pressed handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class UngroupMenuButton extends BaseMenuButton {

    public UngroupMenuButton(Context context, final BaseRadialMenu parent) {
        super(context, parent, R.drawable.button_ungroup);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                // With no queuer the ungroup tool is not triggered natively, yet the handler is
                // still told of the press.
                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.UNGROUP_CONTEXTMENU.getInt());
                        }
                    });
                }

                parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.UNGROUP_MENU);
            }

        });

    }

}
