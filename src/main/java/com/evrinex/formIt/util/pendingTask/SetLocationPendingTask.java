/*
 * Defers a location change. execute queues one Runnable on the GL dispatcher that sets the
 * location through FormItCore and then signals that light settings changes have ended, always in
 * that order on that thread.
 */
package com.evrinex.formIt.util.pendingTask;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class SetLocationPendingTask implements IPendingTask {
    private double mLatitude;
    private double mLongitude;
    private FireflyEventQueuer mGLDispatcher = null;

    public SetLocationPendingTask (double aLatitude, double aLongitude, FireflyEventQueuer aGLDispatcher) {
        mLatitude     = aLatitude;
        mLongitude    = aLongitude;
        mGLDispatcher = aGLDispatcher;
    }

    @Override
    public void execute() {

        mGLDispatcher.queueEvent(new Runnable() {
            @Override
            public void run() {
              // Longitude is passed before latitude.
              FormItCore.inst().nativeSetLocation(mLongitude, mLatitude, true);
              FormItCore.inst().nativeOnLigthSettingsChangesEnded();
            }
        });
    }

}
