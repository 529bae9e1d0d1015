package io.pov;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
