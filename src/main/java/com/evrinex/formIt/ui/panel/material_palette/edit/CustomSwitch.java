/*
 * Adds nothing to Switch; it has only the two-argument constructor, so it can be inflated from XML
 * but not built in code from a Context alone.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * Two-state switch of the material palette (library or sketch) and of the map (map or satellite).
 * It is the platform switch; its texts come from android:textOn and android:textOff.
 */
public class CustomSwitch extends Switch {

    public CustomSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
