/*
 * Defers showing an address on a panel. execute calls the presenter directly on the caller's
 * thread, with no dispatcher involved.
 */
package com.evrinex.formIt.util.pendingTask;

import android.location.Address;

import com.evrinex.formIt.ui.IPanelPresenter;

public class UpdatePaletteAddressPendingTask implements IPendingTask {
    Address mAddress           = null;
    IPanelPresenter mPresenter = null;

    public UpdatePaletteAddressPendingTask (IPanelPresenter aPresenter, Address aAddress) {
        // These checks run only when assertions are enabled; otherwise a null presenter fails
        // later, with NullPointerException, when execute is called.
        assert(aPresenter != null);
        assert(aAddress != null);
 
        mAddress   = aAddress;
        mPresenter = aPresenter;
    }

    @Override
    public void execute() {
        mPresenter.updateAddressOnPanel(mAddress);
    }

}
