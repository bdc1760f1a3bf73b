package com.evrinex.formIt.util.pendingTask;

import android.location.Address;

import com.evrinex.formIt.core.nativeStructs.ImageLayerData;
import com.evrinex.formIt.ui.IPanelPresenter;
import com.evrinex.formIt.util.FireflyEventQueuer;

/**
 * Overloads choose the task type by parameter list. The three material overloads differ only in
 * their trailing data parameters, and the MaterialOp passed is not checked against the overload.
 * Callers must pair texture data with MATERIAL_TEXTURE_EDIT and color data with
 * MATERIAL_COLOR_EDIT.
 */
public class PendingTaskFactory {
    /**
     * Enumeration of all materialOperations for pending tasks
     */
    public enum MaterialOp {
        /**
         * MaterialEditPendingTask switches on these constants by name; their order is not used.
         */
        MATERIAL_DELETE,
        MATERIAL_DUPLICATE,
        MATERIAL_ADD_TO_LIBRARY,
        MATERIAL_COLOR_EDIT,
        MATERIAL_TEXTURE_EDIT
    }

    /**
     * Builds a pending task to set a location
     *
     * @param aLatitude Latitude value for where the map is located.
     * @param aLongitude Longitude value for where the map is located.
     * @param aGLDispatcher Object that runs the task on the gl thread.
     * @return A pending task to set location
     */
    public static IPendingTask build(double aLatitude, double aLongitude, FireflyEventQueuer aGLDispatcher) {
        // The resulting task sets the location and then ends the light-settings change, both on
        // the GL thread.
        return new SetLocationPendingTask(aLatitude, aLongitude, aGLDispatcher);
    }

    /**
     * Builds a pending task to add layers
     *
     * @param aData Image to place
     * @param aGLDispatcher Object that runs the task on the gl thread
     * @param aZoomAfter Whether to zoom after importing the image layer
     * @return A pending task to set image layer
     */
    public static IPendingTask build(ImageLayerData aData, FireflyEventQueuer aGLDispatcher, boolean aZoomAfter) {
        // Import and the optional fit-to-view run in one queued event, in that order.
        return new SetImageLayerPendingTask(aData, aGLDispatcher, aZoomAfter);
    }

    /**
     * Builds a pending task to update the address on the panel.
     *
     * @param aPresenter Panel that displays the address
     * @param aAddress New location to update the panel
     * @return A pending task to update the palette address.
     */
    public static IPendingTask build(IPanelPresenter aPresenter, Address aAddress) {
        // This task runs on whatever thread calls execute; it is not queued on the GL dispatcher.
        return new UpdatePaletteAddressPendingTask(aPresenter, aAddress);
    }

    /**
     * Builds a pending task to edit the materials color.
     *
     * @param aGLDispatcher Object that runs the task on the gl thread
     * @param aHistoryID Material's associated history id
     * @param aMaterialID Material ID
     * @param aInSketch Whether the material is located in a sketch
     * @param aNewColor The color to set for the material
     * @param aOldColor The initial color of the material
     * @param aOperation The material operation to perform, which determines what is done with this task
     * @return A pending task to edit the material color.
     */
    public static IPendingTask build(FireflyEventQueuer aGLDispatcher,
                                     int  aHistoryID,
                                     int  aMaterialID,
                                     boolean aInSketch,
                                     int aNewColor,
                                     int aOldColor,
                                     MaterialOp aOperation
                                     ) {

        // Argument order is new color, then old color, matching the constructor.
        return new MaterialEditPendingTask(aGLDispatcher,
                                                   aHistoryID,
                                                   aMaterialID,
                                                   aInSketch,
                                                   aNewColor,
                                                   aOldColor,
                                                   aOperation);
    }

    /**
     * Builds a pending task to create and edit the materials texture.
     *
     * @param aGLDispatcher Object that runs the task on the gl thread
     * @param aHistoryID Material's associated history id
     * @param aMaterialID Material ID
     * @param aInSketch Whether the material is located in a sketch
     * @param aNewTxPath The file path of the texture
     * @param aScaleX The initial scale of the material in the X direction
     * @param aScaleY The initial scale of the material in the Y direction
     * @param aOperation the material operation to perform, which determines what is done with this task
     * @return a pending task to edit the material texture.
     */
    public static IPendingTask build(FireflyEventQueuer aGLDispatcher,
                                     int  aHistoryID,
                                     int  aMaterialID,
                                     boolean aInSketch,
                                     String aNewTxPath,
                                     double aScaleX, double aScaleY,
                                     MaterialOp aOperation
                                     ) {

        // Scale X comes before scale Y. Both must be greater than 0 for MATERIAL_TEXTURE_EDIT.
        return new MaterialEditPendingTask(aGLDispatcher,
                                                   aHistoryID,
                                                   aMaterialID,
                                                   aInSketch,
                                                   aNewTxPath,
                                                   aScaleX,
                                                   aScaleY,
                                                   aOperation);
    }

    /**
     * Builds a pending task to delete a material, add a material to the library, or duplicate a material.
     *
     * @param aGLDispatcher Object that runs the task on the gl thread
     * @param aHistoryID Material's associated history id
     * @param aMaterialID Material ID
     * @param aInSketch Whether the material is located in a sketch.
     * @param aOperation The material operation to perform, which determines what is done with this task
     * @return A pending task to modify a material.
     */
    public static IPendingTask build(FireflyEventQueuer aGLDispatcher,
                                     int  aHistoryID,
                                     int  aMaterialID,
                                     boolean aInSketch,
                                     MaterialOp aOperation) {
        // The color and texture fields keep defaults, so only delete, add to library and duplicate
        // are meaningful with this overload.
        return new MaterialEditPendingTask(aGLDispatcher,
                                                   aHistoryID,
                                                   aMaterialID,
                                                   aInSketch,
                                                   aOperation);
    }

    /**
     * Generic runnable object wrapped in a pending task.
     *
     * @param runnable an object of type Runnable that performs a task.
     * @return A pending task that can be called using execute() when the task is desired.
     */
    public static IPendingTask build (Runnable runnable) {
      return new RunnablePendingTask (runnable);
    }

} // end of pending task factory class
