/*
 * Callback contract for handing a Runnable to some event queue.
 */
package com.evrinex.formIt.util;

public interface FireflyEventQueuer {
    void queueEvent(Runnable aRunnable);
}
