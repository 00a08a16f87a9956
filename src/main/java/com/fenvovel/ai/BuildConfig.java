package com.fenvovel.ai;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.fenvovel.ai";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.7";
    // -Dfenvovel.api.base.url points the app at another backend, such as the stand-in of stubs/.
    public static final String API_BASE_URL = System.getProperty("fenvovel.api.base.url", "https://api.backend.example/app-api");
    public static final String TENANT_ID = "1";
}
