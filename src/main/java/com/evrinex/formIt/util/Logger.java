package com.evrinex.formIt.util;

import android.util.Log;

import com.evrinex.FormitApp;

public class Logger {
    /**
     * Shared by all callers, so setTag changes the tag for every later message.
     */
    private static String tag = "com.evrinex.formit";

    public static void setTag(final String aTag) {
        tag = aTag;
    }

    /**
     * Use this method for profiling purpose
     * 
     * @param message
     */
    public static void profile(String message) {
        debug("Profiler " + System.currentTimeMillis() + ": " + message);
    }

    /**
     * Use this method for debug printing, only logged in debug builds
     * 
     * @param message
     */
    public static void debug(String message) {
        if (FormitApp.isDebugBuild()) {
            // Appends the calling thread's id. Release builds log nothing, though the caller still
            // builds the message string.
            Log.d(tag, String.format("%s (Thread: %d)", message, Thread.currentThread().getId()));
        }
    }

    /**
     * Use this method to print a warning message
     * 
     * @param message
     */
    public static void warning(String message) {
        Log.w(tag, message);
    }

    /**
     * Use this method to print an error message
     * 
     * @param message
     */
    public static void error(String message) {
        Log.e(tag, message);
    }

    /**
     * Use this method to report exceptions
     * 
     * @param message
     */
    public static void error(String message, Exception ex) {
        Log.e(tag, message + " Message:" + ex.getMessage());
    }
}
