// Stand-in for the Flurry analytics agent: the three calls the app makes. Nothing is sent; the
// sessions and events are kept here, where a test can count them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    public static int sessionsStarted;
    public static int sessionsEnded;
    public static final List<String> events = new ArrayList<String>();

    /**
     * The key is ignored here; the real agent reports the session under it.
     */
    public static void onStartSession(Context context, String apiKey) {
        sessionsStarted++;
    }

    public static void onEndSession(Context context) {
        sessionsEnded++;
    }

    public static void logEvent(String event) {
        events.add(event);
    }
}
