/*
 * Holds what one material operation needs, for a material in a sketch or in a history. When
 * execute is called, it queues a single Runnable on the GL dispatcher, and that Runnable calls the
 * matching FormItCore method. execute itself only queues; the native call runs later on the
 * dispatcher's thread. Three constructors cover the color edit, the texture edit and the id-only
 * operations (delete, add to library, duplicate). Fields a constructor does not use get
 * placeholders: a null path, scales of -1 and colors of 0.
 */
package com.evrinex.formIt.util.pendingTask;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.util.BitmapHelper;
import com.evrinex.formIt.util.FireflyEventQueuer;

public class MaterialEditPendingTask implements IPendingTask {
    private final FireflyEventQueuer mGLDispatcher;
    private final int     mHistoryID;
    private final int     mMaterialID;
    private final boolean mInSketch;
    private final int     mOldColor;
    private final int     mNewColor;
    /**
     * Picks the branch in execute. MATERIAL_TEXTURE_EDIT is meaningful only with the texture
     * constructor, because the other constructors leave the path null and the scales at -1, which
     * fails the checks in execute when assertions are enabled.
     */
    private final PendingTaskFactory.MaterialOp mOperation;
    private final String mNewTxPath;
    private final double mScaleY;
    private final double mScaleX;

    public MaterialEditPendingTask (FireflyEventQueuer aGLDispatcher,
                                    int aHistoryID,
                                    int aMaterialID,
                                    boolean aInSketch,
                                    int aNewColor,
                                    int aOldColor,
                                    PendingTaskFactory.MaterialOp aOperation) {
        mGLDispatcher = aGLDispatcher;
        mHistoryID    = aHistoryID;
        mMaterialID   = aMaterialID;
        mInSketch     = aInSketch;
        mOldColor     = aOldColor;
        mNewColor     = aNewColor;
        mOperation    = aOperation;

        mNewTxPath = null;
        // A scale of -1 marks "no texture scale", which the positive-scale assertion in the
        // texture branch rejects.
        mScaleY    = -1;
        mScaleX    = -1;
    }

    public MaterialEditPendingTask (FireflyEventQueuer aGLDispatcher,
                                    int aHistoryID,
                                    int aMaterialID,
                                    boolean aInSketch,
                                    String aNewTxPath,
                                    double aScaleX, double aScaleY,
                                    PendingTaskFactory.MaterialOp aOperation) {
        mGLDispatcher = aGLDispatcher;
        mHistoryID    = aHistoryID;
        mMaterialID   = aMaterialID;
        mInSketch     = aInSketch;
        mNewTxPath    = aNewTxPath;
        mScaleX       = aScaleX;
        mScaleY       = aScaleY;
        mOperation    = aOperation;

        mNewColor = 0;
        mOldColor = 0;
    }

    public MaterialEditPendingTask (FireflyEventQueuer aGLDispatcher,
                                    int aHistoryID,
                                    int aMaterialID,
                                    boolean aInSketch,
                                    PendingTaskFactory.MaterialOp aOperation) {
        mGLDispatcher = aGLDispatcher;
        mHistoryID    = aHistoryID;
        mMaterialID   = aMaterialID;
        mInSketch     = aInSketch;
        mOperation    = aOperation;

        mNewTxPath = null;
        mScaleY    = -1;
        mScaleX    = -1;
        mNewColor = 0;
        mOldColor = 0;
    }

    /**
     * Each case queues exactly one Runnable that reads the final fields. Those values are fixed at
     * construction and do not change between queuing and running. A null mOperation throws
     * NullPointerException at the switch, while an unhandled constant falls to default and queues
     * nothing.
     */
    @Override
    public void execute() {
        switch (mOperation) {
            case MATERIAL_COLOR_EDIT:
                mGLDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        FormItCore.inst().setMaterialColor(mInSketch,
                                                           mHistoryID,
                                                           mMaterialID,
                                                           mNewColor);
                    }
                });
                break;

            case MATERIAL_TEXTURE_EDIT:
                // These checks run only when Java assertions are enabled; otherwise the values
                // reach the native call unchecked.
                assert(null != mNewTxPath);
                assert(mScaleX > 0 && mScaleY > 0);
                mGLDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The texture file is converted to a bitmap array inside the Runnable. So
                        // the file is read on the dispatcher's thread when the task runs, not when
                        // execute is called.
                        FormItCore.inst().nativeOnSetMaterialTexture(mInSketch,
                                                                     mHistoryID,
                                                                     mMaterialID,
                                                                     BitmapHelper.convertToBitmapArray(mNewTxPath),
                                                                     mScaleX,
                                                                     mScaleY);
                    }
                });
                break;

            case MATERIAL_DELETE:
                mGLDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        FormItCore.inst().nativeOnMaterialDeleted(mInSketch,
                                                                  mHistoryID,
                                                                  mMaterialID);
                    }
                });
                break;

            case MATERIAL_ADD_TO_LIBRARY:
                mGLDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        FormItCore.inst().nativeOnAddToLibrary(mInSketch,
                                                               mHistoryID,
                                                               mMaterialID);
                    }
                });
                break;

            case MATERIAL_DUPLICATE:
                mGLDispatcher.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        FormItCore.inst().nativeOnMaterialCopy(mInSketch,
                                                               mHistoryID,
                                                               mMaterialID,
                                                               mHistoryID);
                    }
                });
                break;

            default:
                break;
        }
    }
}
