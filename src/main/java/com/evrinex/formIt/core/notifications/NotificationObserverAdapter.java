/*
 * Keeps a list of subscribers for each notification event and forwards each notification to them.
 * The constructor hands this instance to FormItCore's nativeNotificationObserverInit. Each public
 * dispatch method looks up the list for its NotificationEvent and calls the matching
 * INotificationObserver method on every subscriber, in the order they subscribed. addObserver and
 * the two removeObserver overloads edit the shared map. destroyNotificationCenter unregisters from
 * the native side and logs any observers still subscribed. The nested ElementManagerState maps
 * integer codes to element manager states.
 */
package com.evrinex.formIt.core.notifications;

import com.evrinex.formIt.core.FormItCore;
import com.evrinex.formIt.core.nativeStructs.LibraryType;
import com.evrinex.formIt.core.nativeStructs.ObjectHistoryID;
import com.evrinex.formIt.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NotificationObserverAdapter {

    /** Pointer to the native implementation class that this instance is listening to. */
    private long _pNativeImpl;

    /** Subscribers for each notification event. */
    private HashMap<NotificationEvent, List<INotificationObserver>> mObservers = new HashMap<>();

    /**
     * Registration happens during construction, so the native side can reach this adapter before
     * any observer is added; a notification arriving then finds no list and is dropped.
     */
    public NotificationObserverAdapter() {
        FormItCore.inst().nativeNotificationObserverInit(this);
    }

    /**
     * Unregisters from the native side first and then logs the remaining subscriptions. It does
     * not clear mObservers, so a later dispatch call on this object would still reach those
     * observers.
     */
    public void destroyNotificationCenter() {
        FormItCore.inst().nativeNotificationObserverDelete(this);

        // log each object still "subscribed" to something...
        for (List<INotificationObserver> value : mObservers.values()) {
            // An observer subscribed to several events is logged once for each list it is in, and
            // twice if it was added twice to one list.
            for (INotificationObserver observer : value) {
                Logger.debug(String.format("Object of class %s was still subscribed for events", observer.getClass().toString()));
            }
        }
    }

    /**
     * Subscribe {@code aObserver} to {@code aForEvent} notifications.
     *
     * @param aObserver {@link INotificationObserver} to observe the events.
     * @param aForEvent The {@link NotificationEvent} to listen for.
     */
    public void addObserver(INotificationObserver aObserver, NotificationEvent aForEvent) {
        // This null check runs only with assertions enabled (-ea). Otherwise a null is stored, and
        // the first dispatch for this event throws NullPointerException when it calls it.
        assert aObserver != null;

        boolean ok = false;
        // Lists are created on first subscription and stay in the map afterwards, even after every
        // observer has been removed.
        if (!mObservers.containsKey(aForEvent)) {
            mObservers.put(aForEvent, new ArrayList<INotificationObserver>());
            ok = true;
        }
        // ok is true only when the list was just created, so the duplicate check is skipped for a
        // new empty list. Without -ea a duplicate is appended and then receives each event twice:
        // adding one observer for ShowTooltip twice makes a single showTooltip dispatch call it
        // two times.
        assert ok || !mObservers.get(aForEvent).contains(aObserver);
        mObservers.get(aForEvent).add(aObserver);
    }

    /**
     * Remove {@code aObserver} from {@code aFromEvent} notifications.
     *
     * @param aObserver {@link INotificationObserver} to stop observing the events.
     * @param aFromEvent The {@link NotificationEvent} to stop listening for.
     */
    public void removeObserver(INotificationObserver aObserver, NotificationEvent aFromEvent) {
        assert aObserver != null;

        // An event that never had a subscriber has no list, so removing from it does nothing, even
        // with assertions on.
        if (mObservers.containsKey(aFromEvent)) {
            assert mObservers.get(aFromEvent).contains(aObserver);
            // List.remove(Object) drops only the first equal entry, so an observer added twice
            // stays subscribed once. Without -ea, removing an observer that is not present changes
            // nothing.
            mObservers.get(aFromEvent).remove(aObserver);
        }
    }

    /**
     * Remove {@code aObserver} from all notifications.
     *
     * @param aObserver {@link INotificationObserver} to stop observing events.
     */
    public void removeObserver(INotificationObserver aObserver) {
        assert aObserver != null;

        // Removes one occurrence from every event's list. Lists emptied this way remain in the
        // map, and later dispatches for those events simply loop zero times.
        for (List<INotificationObserver> observers : mObservers.values()) {
            observers.remove(aObserver);
        }
    }

    /**
     * Called from the native implementation when the availability of an undo operation changes.
     *
     * @param aAvailable <code>true</code> if an undo operation should be made available, <code>false</code> if it should not.
     */
    public void undoAvailabilityHasChanged(boolean aAvailable) {
        // Every dispatch method follows this pattern: a null list means nobody ever subscribed to
        // the event, so the call returns without doing anything.
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.UndoAvailabilityChanged);
        if (observers != null) {
            // Observers run synchronously on the calling thread in subscription order. An
            // exception thrown by one ends the loop, so the remaining observers are skipped.
            for (INotificationObserver observer : observers) {
                observer.undoAvailabilityHasChangedTo(aAvailable);
            }
        }
    }

    /**
     * Called from the native implementation when the availability of a redo operation changes.
     *
     * @param aAvailable <code>true</code> if a redo operation should be made available, <code>false</code> if it should not.
     */
    public void redoAvailabilityHasChanged(boolean aAvailable) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.RedoAvailabilityChanged);
        if (observers != null) {
            // If an observer calls addObserver or removeObserver for this same event from inside
            // its callback, it changes the ArrayList being iterated, and the iterator can then
            // throw ConcurrentModificationException.
            for (INotificationObserver observer : observers) {
                observer.redoAvailabilityHasChangedTo(aAvailable);
            }
        }
    }

    /**
     * Called to indicate the undo clean up has been executed.
     */
    public void undoCleanUpExecuted() {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.UndoCleanUpExecuted);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.undoCleanUpExecuted();
            }
        }
    }

    /**
     * Called to indicate the redo clean up has been executed.
     */
    public void redoCleanUpExecuted() {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.RedoCleanUpExecuted);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.redoCleanUpExecuted();
            }
        }
    }

    public void satelliteImageLayerIsVisible(int aHistoryID, int aLayerID) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.SatelliteImageIsVisible);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.satelliteImageLayerIsVisible(aHistoryID, aLayerID);
            }
        }
    }

    public void satelliteImageLayerIsHidden(int aHistoryID, int aLayerID) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.SatelliteImageIsHidden);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.satelliteImageLayerIsHidden(aHistoryID, aLayerID);
            }
        }
    }

    public void materialAdded(ObjectHistoryID aID, LibraryType aLibrary) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.MaterialAdded);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.materialAdded(aID, aLibrary);
            }
        }
    }

    public void materialDeleted(ObjectHistoryID aID, LibraryType aLibrary) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.MaterialDeleted);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.materialDeleted(aID, aLibrary);
            }
        }
    }

    public void materialChanged(ObjectHistoryID aID, LibraryType aLibrary) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.MaterialChanged);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.materialChanged(aID, aLibrary);
            }
        }
    }

    /**
     * The same options array is handed to every observer without copying, so writes by one
     * observer are visible to the observers called after it.
     */
    public void showContextMenu(int[] options, float aPointX, float aPointY) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.ShowContextMenu);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.showContextMenu(options, aPointX, aPointY);
            }
        }
    }

    /**
     * aTooltipText is forwarded exactly as received, with no null or empty check here.
     */
    public void showTooltip(String aTooltipText, int aTooltipType) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.ShowTooltip);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.showTooltip(aTooltipText, aTooltipType);
            }
        }
    }

    /**
     * Observers receive this call only when subscribed under NotificationEvent.InContextEditing.
     */
    public void contextEditing(boolean aStart) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.InContextEditing);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.contextEditing(aStart);
            }
        }
    }

    public void toolRemoved(int aTooltipType) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.ToolRemoved);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.toolRemoved(aTooltipType);
            }
        }
    }

    public void showDimensionEditor(int aWidgetId, float aPointX, float aPointY, String aOldValue) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.ShowDimensionEditor);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.showDimensionEditor(aWidgetId, aPointX, aPointY, aOldValue);
            }
        }
    }

    public void selectionSetChanged() {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.SelectionSetChanged);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.selectionSetChanged();
            }
        }
    }

    public void presentProgressUI(String message) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.PresentProgressUI);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.presentProgressUI(message);
            }
        }
    }

    public void dismissProgressUI() {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.DismissProgressUI);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.dismissProgressUI();
            }
        }
    }

    /**
     * The value is forwarded without any range check, so observers see whatever scale the caller
     * uses.
     */
    public void postProgressUpdate(float value) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.PostProgressUpdate);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.postProgressUpdate(value);
            }
        }
    }

    public void solarAnalysisWeatherDataNotAvailable() {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.SolarAnalysisWeatherDataNotAvailable);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.solarAnalysisWeatherDataNotAvailable();
            }
        }
    }

    /**
     * The parameter names differ from the interface's, but the two ints keep the same order:
     * active count first, expired count second.
     */
    public void onUserEntitlementsChanged(int userActiveEntitlements, int userExpiredEntitlements) {
        List<INotificationObserver> observers = mObservers.get(NotificationEvent.UserEntitlementsChanged);
        if (observers != null) {
            for (INotificationObserver observer : observers) {
                observer.onUserEntitlementsChanged(userActiveEntitlements, userExpiredEntitlements);
            }
        }
    }

    /**
     * Enum used for identifying states the element manager can be in.
     */
    public enum ElementManagerState {
        /**
         * Declaration order matches the codes accepted by fromInt, from 0 for EDGE_MOVE to 10 for
         * SET_AXES, so fromInt(n) equals values()[n] for n from 0 to 10. Reordering the constants
         * breaks that match but not fromInt itself.
         */
        EDGE_MOVE,
        FACE_MOVE,
        FACE_ROTATE,
        NORMAL,
        RECTANGLE_SKETCH,
        SOLID_MOVE,
        SOLID_ROTATE,
        SKETCH,
        COPY_ARRAY,
        AREA_SELECT,
        SET_AXES;

        /**
         * Maps a code through an explicit switch rather than through ordinal(): fromInt(3) returns
         * NORMAL and fromInt(9) returns AREA_SELECT. A newly added constant needs its own case
         * here, or its code is rejected.
         */
        public static ElementManagerState fromInt(int aInt) throws IllegalArgumentException {
            ElementManagerState state;
            switch(aInt) {
                case 0:
                    state = EDGE_MOVE;
                    break;

                case 1:
                    state = FACE_MOVE;
                    break;

                case 2:
                    state = FACE_ROTATE;
                    break;

                case 3:
                    state = NORMAL;
                    break;

                case 4:
                    state = RECTANGLE_SKETCH;
                    break;

                case 5:
                    state = SOLID_MOVE;
                    break;

                case 6:
                    state = SOLID_ROTATE;
                    break;

                case 7:
                    state = SKETCH;
                    break;

                case 8:
                    state = COPY_ARRAY;
                    break;

                case 9:
                    state = AREA_SELECT;
                    break;

                case 10:
                    state = SET_AXES;
                    break;

                // Any code outside 0 to 10, such as -1 or 11, throws an IllegalArgumentException
                // with no message, and the exception propagates to the caller.
                default:
                    throw new IllegalArgumentException();
            }
            return state;
        }
    }
}
