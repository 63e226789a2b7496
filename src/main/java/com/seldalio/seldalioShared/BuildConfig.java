package com.seldalio.seldalioShared;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
