/*
 * Builds the snaps popup using the custom PopupMenu. The snap-to-grid check mark is set from the
 * core's snap state. Clicking the item flips that state by calling the core directly, and the
 * click does not go through the queuer.
 */
package com.evrinex.formIt.builder;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import com.evrinex.formIt.R;
import com.evrinex.formIt.builder.custompopupmenu.PopupMenu;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Builder class for snaps popup menus.
 */
public class SnapsPopupMenuBuilder
{
    
    
    public static PopupMenu createSnapsPopupMenu(Context context, View anchorView, final FireflyEventQueuer queuer)
    {
        // Create the popup.
        final PopupMenu popup = new PopupMenu(context, anchorView);
        popup.inflate(R.menu.toolbar_snaps_menu);
        
        // Set the check marks.
        final FormItCore core = FormItCore.inst();
        // The state is read once while building, so the initial check mark reflects snap at that
        // moment.
        boolean isSnapEnabled = core.nativeGetSnap();

        MenuItem item = popup.getMenu().findItem(R.id.sketcheditor_snaps_snaptogrid);
        assert item != null;
        item.setChecked(isSnapEnabled);
        
        // Set the click handler.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    switch (item.getItemId())
                    {
                        case R.id.sketcheditor_snaps_snaptogrid:
                        {
                            // The new value comes from the core's current snap state at click
                            // time, not from the item's check mark. The two can differ if snap
                            // changed after the menu was built.
                            boolean newValue = !core.nativeGetSnap();
                            
                            // The flag did change, update the check mark.
                            item.setChecked(newValue);
                            
                            // Send the event to native.
                            FormItCore.inst().nativeSetSnap(newValue);
                            
                            break;
                        }
                    }
                    // False is returned for every item, including the one that was handled.
                    return false;
                }
            });

        return popup;
    }
}
