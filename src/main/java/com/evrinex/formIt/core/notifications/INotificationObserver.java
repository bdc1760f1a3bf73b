/*
 * Declares the callbacks a listener receives for undo/redo history, satellite image layers,
 * materials, element and tool events, progress display, solar weather import and user
 * entitlements. NotificationObserverAdapter keeps observers of this type per NotificationEvent and
 * calls the matching method on each one. An observer must implement every method, but it only
 * receives the events it was subscribed to.
 */
package com.evrinex.formIt.core.notifications;

import com.evrinex.formIt.core.nativeStructs.LibraryType;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;

/**
 * Implementing classes that want only a few of these callbacks can extend
 * SimpleNotificationObserver, whose methods all have empty bodies.
 */
public interface INotificationObserver {

    // ----------------- History Manager ------------------

    void undoAvailabilityHasChangedTo(boolean aAvailable);

    void redoAvailabilityHasChangedTo(boolean aAvailable);

    void undoCleanUpExecuted();

    void redoCleanUpExecuted();

    // ----------------- Satellite Image layers ------------------

    void satelliteImageLayerIsVisible(int aHistoryID, int aLayerID);

    void satelliteImageLayerIsHidden(int aHistoryID, int aLayerID);

    // ----------------- Material Manager ------------------
    void materialAdded(ObjectHistoryID aID, LibraryType aLibrary);

    void materialDeleted(ObjectHistoryID aID, LibraryType aLibrary);

    void materialChanged(ObjectHistoryID aID, LibraryType aLibrary);

    // ----------------- Element Manager ------------------

    void showContextMenu(int[] options, float aPointX, float aPointY);

    void showTooltip(String aTooltipText, int aTooltipType);

    void toolRemoved(int aTooltipType);

    void showDimensionEditor(int aWidgetId, float aPointX, float aPointY, String aOldValue);

    void selectionSetChanged();

    // ----------------- Tool Manager ------------------

    void contextEditing(boolean aStart);

    // ----------------- Progress Indicator ------------------

    void presentProgressUI(String message);

    /**
     * The adapter does not order these calls relative to presentProgressUI and postProgressUpdate,
     * so an observer may receive an update or a dismiss without a prior present.
     */
    void dismissProgressUI();

    void postProgressUpdate(float value);

    // ---------------- Solar Analysis - Weather Import --------------

    void solarAnalysisWeatherDataNotAvailable();

    // ---------------- User Entitlements ------------------

    void onUserEntitlementsChanged(int activeEntitlements, int expiredEntitlements);

}
