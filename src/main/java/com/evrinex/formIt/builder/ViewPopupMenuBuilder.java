/*
 * Builds the View button popup on the platform PopupMenu. Each item chooses one camera action
 * (home 3D, top view, fit to model, or fit to model and image) as a Runnable, and the single
 * chosen action is queued through the FireflyEventQueuer. Dismissing the menu also closes the
 * sketch editor's dim popup if one is open. The static popup field always holds the menu from the
 * most recent call.
 */
package com.evrinex.formIt.builder;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.evrinex.formIt.R;
import com.evrinex.formIt.SketchEditorActivity;
import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Builder class for view popup menus.
 */
public class ViewPopupMenuBuilder
{
	/** The menu popup for the View button */
    static PopupMenu popup = null;

    /**
     * Each call builds a fresh menu and replaces the static popup reference, so an earlier menu is
     * no longer reachable through the field.
     */
    public static PopupMenu createViewPopupMenu(Activity context, View anchorView, final FireflyEventQueuer queuer)
    {
        // Create the popup.
        popup = new PopupMenu(context, anchorView);
        popup.inflate(R.menu.sketcheditor_view_popup);
        
        // Set the click handler.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                	// Define the event notifier.
                	Runnable r = null;
                	
                    // The switch only picks the action. Queuing happens once after it, so every
                    // case is sent to native the same way.
                    switch (item.getItemId())
                    {
                        case R.id.sketcheditor_viewpopup_home3d:
                        {
                        	r = new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeOnHomeView3dPressed();
                                }
                            };
                        	
                            break;
                        }
                        case R.id.sketcheditor_viewpopup_topview:
                        {
                        	r = new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeOnTopViewPressed();
                                }
                            };
                        	
                            break;
                        }
                        case R.id.sketcheditor_viewpopup_fittomodel:
                        {
                        	r = new java.lang.Runnable()
                            {
                                public void run()
                                {
                                    FormItCore.inst().nativeOnFitToModelPressed();
                                }
                            };
                        	
                            break;
                        }
                        case R.id.sketcheditor_viewpopup_fittomodelimage:
                        {
                        	r = new java.lang.Runnable()
                            {
                                public void run()
                                {
                                	FormItCore.inst().nativeOnFitToModelAndImagePressed();
                                }
                            };
                        	
                            break;
                        }
                    }
                    
                    // An unmatched id leaves r null, so nothing is queued for it.
                    if( r != null )
                    {
		                // Send the event to native.
		                queuer.queueEvent(r);
                    }
                    
                    // False is returned for every item, whether or not an action was queued.
                    return false;
                }
            });
        
        // Set the on dismiss handler
        popup.setOnDismissListener(new PopupMenu.OnDismissListener()
            {
            	// This runs on every dismissal of the menu, whether or not an item was chosen.
            	@Override
            	public void onDismiss(PopupMenu menu)
            	{
            		// Remove any elements of the Sketchy UI ( for example, the dims popup if active ) ...
                    if ( SketchEditorActivity.dimPopup != null )
                    {
                    	// The shared static dim popup on SketchEditorActivity is closed here.
                    	SketchEditorActivity.dimPopup.dismiss();
                    	// Clearing the static reference after dismissing means a later dismissal
                    	// skips it instead of dismissing the same popup again.
                    	SketchEditorActivity.dimPopup = null;
                    }
            		
            	}
            });

        return popup;
    }
}
