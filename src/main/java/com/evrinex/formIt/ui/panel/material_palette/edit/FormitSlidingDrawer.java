/*
 * Gives the platform SlidingDrawer a type of its own that layouts can name; it adds no behaviour,
 * so every drawer feature comes from the superclass.
 */
package com.evrinex.formIt.ui.panel.material_palette.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The sliding drawer of the material palette, the gallery's sketch properties and the map's chart
 * panel. It is the platform drawer: handle and content come from the android:handle and
 * android:content attributes, and OnDrawerOpenListener and OnDrawerCloseListener are the
 * platform's.
 */
public class FormitSlidingDrawer extends SlidingDrawer {

    /**
     * Layout inflation calls this two-argument constructor, which reads the handle and content
     * attributes from attrs.
     */
    public FormitSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
