/*
 * Declares the callbacks a panel host implements, from property-panel refreshes and level toggling
 * to address display and dialog requests; it holds only signatures.
 */
package com.evrinex.formIt.ui;

import android.location.Address;

public interface IPanelPresenter
{
    public void objectPropertiesPanelNeedsUpdate();
    
    public void onLevelCheckChanged( boolean aWasChecked );
    
    public void onNonDisruptiveActivityStarted();
    
    public void updateAddressOnPanel( Address aAddress );
    
    public void showAddArrayObjectDialog(double x,double y);
    
    public void toggleAppearancePanel();

}
