package com.valdaria.wememanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
