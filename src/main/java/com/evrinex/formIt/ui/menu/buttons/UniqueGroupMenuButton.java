/*
 * Builds the radial-menu button that makes a group unique. A click queues the native tool-press
 * call with the GROUP_MAKE_UNIQUE_CONTEXTMENU tool's integer code on the parent menu's event
 * queuer. It then reports UNIQUE_GROUP_MENU to the parent's button-pressed handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Button to start the make group unique action.
 */
public class UniqueGroupMenuButton extends BaseMenuButton {

    public UniqueGroupMenuButton(Context context, final BaseRadialMenu parent) {

        super(context, parent, R.drawable.button_makeunique);

        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                // Skipping the queue when it is null leaves the native side untouched.
                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            FormItCore.inst().nativeOnToolPressed(
                                    FormItCore.ToolType.GROUP_MAKE_UNIQUE_CONTEXTMENU.getInt());
                        }
                    });
                }

                // The handler is notified on every click, even when the native tool was not
                // queued.
                parent.getButtonPressedHandler().onRadialMenuButtonPressed(
                        BaseRadialMenu.ButtonActionType.UNIQUE_GROUP_MENU);
            }
        });
    }

}
