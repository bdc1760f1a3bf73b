/*
 * Keeps at most one swappable view inside a given container. Each new view is placed with a copy
 * of the shared layout params, and optionally below an anchor view. setCurrentView removes the old
 * view before adding the new one.
 */
package com.evrinex.formIt.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DynamicViewsManager
{
    private ViewGroup contentView = null;
    private View currentView = null;
    private RelativeLayout.LayoutParams layoutParams = null;
    
    public DynamicViewsManager( ViewGroup aContentView, RelativeLayout.LayoutParams aParams )
    {
        contentView = aContentView;
        layoutParams = aParams;
    }
    
    public void setCurrentView( View aView, View aAnchor )
    {
        // Passing the view already shown does nothing, so a new anchor is ignored in that case.
        if ( aView != currentView ) 
        {
            removeCurrentView();
            
            // Each view gets its own copy of the params, so an anchor rule stays with its view.
            RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams( layoutParams );
            if ( aAnchor != null ) {
                lParams.addRule( RelativeLayout.BELOW, aAnchor.getId() );
            }
            contentView.addView( aView, lParams );
            currentView = aView;
        }
    }
    
    public boolean hasViewWithTag( Integer aTag )
    {
        return ( currentView != null && currentView.getTag() == aTag );
    }
    
    public View getCurrentView()
    {
        return currentView;
    }
    
    public void removeCurrentView()
    {
        // With nothing shown, this only clears the field.
        if ( currentView != null )
            contentView.removeView( currentView );
        currentView = null;
    }
}
