package com.selrelio.bothy;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
