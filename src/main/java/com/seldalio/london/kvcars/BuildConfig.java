package com.seldalio.london.kvcars;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
