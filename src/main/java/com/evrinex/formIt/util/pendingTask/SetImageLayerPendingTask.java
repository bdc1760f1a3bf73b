/*
 * Defers importing an image layer. execute queues one Runnable on the GL dispatcher, and that
 * Runnable imports mData through FormItCore and then, only when mZoomAfter is set, fits the view
 * to the model and the image.
 */
package com.evrinex.formIt.util.pendingTask;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class SetImageLayerPendingTask implements IPendingTask {
    private FireflyEventQueuer mGLDispatcher = null;
    private ImageLayerData mData; 
    private boolean mZoomAfter;

    public SetImageLayerPendingTask (ImageLayerData aData, FireflyEventQueuer aGLDispatcher, boolean aZoomAfter) {
        mData         = aData;
        mGLDispatcher = aGLDispatcher;
        mZoomAfter    = aZoomAfter;
    }

    @Override
    public void execute() {
        mGLDispatcher.queueEvent(new Runnable() {
            @Override
            public void run() {
                FormItCore.inst().nativeOnImportImage(mData);
                // The fit is placed in the same Runnable, after the import, so it always runs
                // after the import on the same thread.
                if (mZoomAfter) {
                    FormItCore.inst().nativeOnFitToModelAndImagePressed();
                }
            }
        });
    }
}
