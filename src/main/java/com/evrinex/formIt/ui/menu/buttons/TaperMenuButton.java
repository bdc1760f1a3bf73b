/*
 * Builds the radial-menu button for tapering. A click queues the native tool-press call with the
 * TAPER_FACE tool's integer code and shows a status tooltip on the hosting SketchEditorActivity.
 * It then reports TAPER_MENU to the parent's button-pressed handler.
 */
package com.evrinex.formIt.ui.menu.buttons;

import android.content.Context;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.ui.menu.BaseRadialMenu;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Button that initiates a taper action.
 */
public class TaperMenuButton extends BaseMenuButton {

    public TaperMenuButton(final Context context, final BaseRadialMenu parent) {
        super(context, parent, R.drawable.button_taper_background);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                FireflyEventQueuer eventQueuer = parent.getEventQueuer();

                if (eventQueuer != null) {
                    eventQueuer.queueEvent(new Runnable() {

                        @Override
                        public void run() {
                            // Unlike rotate or scale, taper goes through the generic tool-press
                            // entry point, which is keyed by the enum's integer value.
                            FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.TAPER_FACE.getInt());
                        }
                    });
                }
                // The button must be built with a SketchEditorActivity as its context, because any
                // other Context fails this cast on click.
                SketchEditorActivity sketchEditorActivity = (SketchEditorActivity) context;
                // The tooltip appears on every click, even when no queuer existed and the taper
                // tool was never requested.
                sketchEditorActivity.showCustomTooltip(context.getResources().getString(R.string.taper_tooltip_message), FormItCore.TooltipType.STATUS, false);

                parent.getButtonPressedHandler().onRadialMenuButtonPressed(BaseRadialMenu.ButtonActionType.TAPER_MENU);
            }

        });

    }

}
