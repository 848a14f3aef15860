/*
 * Holds one trust manager in a static field shared by every caller; it is null until
 * setTrustManager runs.
 */
package com.esri.gw.util;

import com.esri.gw.security.GWTrustManager;

public class HttpUtil {

    private static GWTrustManager trustManager;

    public static void setTrustManager(GWTrustManager trustManager) {
        HttpUtil.trustManager = trustManager;
    }

    public static GWTrustManager getTrustManager() {
        return trustManager;
    }
}
