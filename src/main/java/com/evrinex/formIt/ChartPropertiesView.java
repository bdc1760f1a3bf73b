/*
 * Builds a panel around a sliding drawer inflated from the location charts layout and forwards the
 * drawer's open and close events to a listener set by the host. When built from XML with
 * attributes, the drawer's callbacks are wired to mListener, so setOpenDrawerListener must be
 * called before the drawer can move. The host opens, closes or toggles the drawer through the
 * public methods.
 */
package com.evrinex.formIt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.evrinex.formIt.ui.panel.material_palette.edit.FormitSlidingDrawer;

public class ChartPropertiesView extends RelativeLayout {

    /* listener notified when the drawer opens or closes */
    ChartDrawerOpenListener mListener;

    interface ChartDrawerOpenListener {
        public void onDrawerOpen();
        public void onDrawerClose();
    }

    private Context context;

    private View mChartPropertiesPaletteView = null;
    private FormitSlidingDrawer mSlidingDrawer = null;

    /**
     * Unlike the AttributeSet constructor, this one registers no drawer callbacks, so mListener is
     * not notified for views built this way.
     */
    public ChartPropertiesView(Context context) {
        super(context);

        this.context = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        mChartPropertiesPaletteView = mInflater.inflate(R.layout.panel_location_charts, this, true);
        mSlidingDrawer = (FormitSlidingDrawer) mChartPropertiesPaletteView.findViewById(R.id.locationSlidingDrawer);
    }

    public ChartPropertiesView(Context context, AttributeSet attr) {
        super(context, attr);
        LayoutInflater mInflater = LayoutInflater.from(context);
        mChartPropertiesPaletteView = mInflater.inflate(R.layout.panel_location_charts, this, true);
        mSlidingDrawer = (FormitSlidingDrawer) mChartPropertiesPaletteView.findViewById(R.id.locationSlidingDrawer);
        // mListener is dereferenced without a check, so a listener must already be set when the
        // drawer first opens or closes.
        mSlidingDrawer.setOnDrawerOpenListener(new FormitSlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
                mListener.onDrawerOpen();
            }
        });

        mSlidingDrawer.setOnDrawerCloseListener(new FormitSlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
                mListener.onDrawerClose();
            }
        });
    }

    public void setOpenDrawerListener(ChartDrawerOpenListener listener) {
        mListener = listener;
    }

    public void toggleSlidingDrawer() {
        // animateToggle animates the drawer to the opposite state; close below changes it without
        // a call to animateToggle.
        mSlidingDrawer.animateToggle();
    }

    public void close() {
        mSlidingDrawer.close();
    }


}
