package com.solrezo.TasKiller;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
