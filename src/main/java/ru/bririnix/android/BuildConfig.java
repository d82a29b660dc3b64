package ru.bririnix.android;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "ru.bririnix.android";
    public static final String BUILD_TYPE = "debug";
    public static final String GOOGLE_WEB_CLIENT_ID = "";
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "2.2.0";
}
