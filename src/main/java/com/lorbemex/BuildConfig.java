package com.lorbemex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.lorbemex";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6401;

    // Field from default config.
    public static final String VERSION_NAME = "6.4.1";
}
