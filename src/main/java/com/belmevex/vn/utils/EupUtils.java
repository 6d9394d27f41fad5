package com.belmevex.vn.utils;

import com.belmevex.vn.BuildConfig;

public class EupUtils {
    /**
     * The Provider of the entry in the page's App_Version list that belongs to this app.
     */
    public static final int PROVIDER_ID = 1;
    public static final int VERSION = BuildConfig.VERSION_CODE;
}
