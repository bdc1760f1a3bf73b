/*
 * Builds the spline tool popup on the platform android.widget.PopupMenu. Each of the two items
 * queues a native tool press through the FireflyEventQueuer. The line item selects POLYLINE and
 * the Hermite spline item selects SPLINE.
 */
package com.evrinex.formIt.builder;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evrinex.formIt.R;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Builder class for spline popup menus.
 */
public class SplinePopupMenuBuilder
{
    
    
    public static PopupMenu createSplinePopupMenu(Context context, View anchorView, final FireflyEventQueuer queuer)
    {
        // Create the popup.
        final PopupMenu popup = new PopupMenu(context, anchorView);
        popup.inflate(R.menu.toolbar_tool_spline_menu);

        // Set the click handler.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Only the line and Hermite spline ids are acted on. Any other id queues
                    // nothing.
                    switch (item.getItemId())
                    {
                        case R.id.sketcheditor_line:
                        {
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    // The tool type enum is turned into its int value because the
                                    // native call takes an int.
                                    FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.POLYLINE.getInt());
                                }
                            });
                            break;
                        }
                        case R.id.sketcheditor_hermitespline:
                        {
                            queuer.queueEvent(new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeOnToolPressed(FormItCore.ToolType.SPLINE.getInt());
                                }
                            });
                            break;
                        }
                    }
                    // False is returned for every item, handled or not.
                    return false;
                }
            });

        return popup;
    }
}
