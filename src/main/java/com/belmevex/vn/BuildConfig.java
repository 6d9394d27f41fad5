package com.belmevex.vn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belmevex.vn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "vn";
    public static final int VERSION_CODE = 77;
    public static final String VERSION_NAME = "2.7.15";
    public static final String API_HOSTNAME = "https://api.example";
    public static final String SERVER_URL = "https://login.example/Login_SOAP/";
}
