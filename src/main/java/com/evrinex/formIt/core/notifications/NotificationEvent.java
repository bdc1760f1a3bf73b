package com.evrinex.formIt.core.notifications;

/**
 * Simple enum for identifying different kinds of notification events.
 */
public enum NotificationEvent {

    /** Notification event for when the availability of undo operations has changed. */
    UndoAvailabilityChanged,

    /** Notification event for when the availability of redo operations has changed. */
    RedoAvailabilityChanged,

    /** Notification event for when the undo clean up has been executed. */
    UndoCleanUpExecuted,

    /** Notification event for when the redo clean up has been executed. */
    RedoCleanUpExecuted,

    /** Notification event for when a satellite image layer has become visible. */
    SatelliteImageIsVisible,

    /** Notification event for when a satellite image layer has become hidden. */
    SatelliteImageIsHidden,

    /** Notification event for when a material is added. */
    MaterialAdded,

    /** Notification event for when a material is deleted. */
    MaterialDeleted,

    /** Notification event for when a material is changed. */
    MaterialChanged,

    /** Notification event for when the element manager state has changed. */
    ElementManagerStateChanged,

    /** Notification event for when a popup menu with a list of options should be displayed in the viewport. */
    ShowContextMenu,

    /** Notification event for when a tooltip should be displayed in the viewport. */
    ShowTooltip,

    /**
     * Dispatched to INotificationObserver.toolRemoved with the tooltip type.
     */
    ToolRemoved,

    /** Notification event for when a dimension editor should be displayed in the viewport. */
    ShowDimensionEditor,

    /**
     * Dispatched to INotificationObserver.selectionSetChanged with no arguments.
     */
    SelectionSetChanged,

    /** Notification event for when the context editing should start or finish. */
    InContextEditing,

    /**
     * Paired with DismissProgressUI. Observers need both subscriptions to open and close the
     * progress UI.
     */
    PresentProgressUI,

    DismissProgressUI,

    /**
     * Carries the float passed to postProgressUpdate unchanged.
     */
    PostProgressUpdate,

    SolarAnalysisWeatherDataNotAvailable,

    /**
     * Dispatched with the active and expired entitlement ints, in that order.
     */
    UserEntitlementsChanged
}
