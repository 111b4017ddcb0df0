package com.oblevel.kmtai;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
