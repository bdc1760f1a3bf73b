package com.evrinex.formIt;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
