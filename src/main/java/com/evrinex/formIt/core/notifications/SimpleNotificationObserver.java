/*
 * Implements every INotificationObserver callback as an empty method, so a subclass overrides only
 * the events it handles. The class is abstract and must be subclassed before use, even though none
 * of its methods is abstract. Any event the adapter delivers to a method the subclass did not
 * override is silently ignored.
 */
package com.evrinex.formIt.core.notifications;

import com.evrinex.formIt.core.nativeStructs.LibraryType;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;

/**
 * Abstract {@link INotificationObserver} with empty implementation of all functions. Provided
 * for convenience.
 */
public abstract class SimpleNotificationObserver implements INotificationObserver {

    // ----------------- History Manager ------------------
    @Override
    public void undoAvailabilityHasChangedTo(boolean aAvailable) { }
    @Override
    public void redoAvailabilityHasChangedTo(boolean aAvailable) { }
    @Override
    public void undoCleanUpExecuted() { }
    @Override
    public void redoCleanUpExecuted() { }

    // ----------------- Satellite Image layers ------------------
    @Override
    public void satelliteImageLayerIsVisible(int aHistoryID, int aLayerID) { }
    @Override
    public void satelliteImageLayerIsHidden(int aHistoryID, int aLayerID) { }

    // ----------------- Material Manager ------------------
    @Override
    public void materialAdded(ObjectHistoryID aID, LibraryType aLibrary) { }
    @Override
    public void materialDeleted(ObjectHistoryID aID, LibraryType aLibrary) { }
    @Override
    public void materialChanged(ObjectHistoryID aID, LibraryType aLibrary) { }

    // ----------------- Element Manager ------------------
    @Override
    public void showContextMenu(int[] options, float aPointX, float aPointY) { }
    @Override
    public void showTooltip(String aTooltipText, int aTooltipType) { }
    @Override
    public void toolRemoved(int aTooltipType) { }
    @Override
    public void showDimensionEditor(int aWidgetId,float aPointX, float aPointY, String aOldValue) { }
    @Override
    public void selectionSetChanged() { }

    // ----------------- ToolManager------------------
    @Override
    public void contextEditing(boolean aStart) {}

    // ----------------- Progress Indicator ---------------------
    @Override
    public void presentProgressUI(String message) {}
    /**
     * Each progress callback stands alone: overriding only presentProgressUI leaves
     * dismissProgressUI and postProgressUpdate as no-ops for that subclass.
     */
    @Override
    public void dismissProgressUI() {}
    @Override
    public void postProgressUpdate(float value) {}

    // ---------------- Solar Analysis - Weather Import --------------
    @Override
    public void solarAnalysisWeatherDataNotAvailable() {}

    // ---------------- User Entitlements --------------
    @Override
    public void onUserEntitlementsChanged(int aActiveEntitlements, int aExpiredEntitlements) {}
}
