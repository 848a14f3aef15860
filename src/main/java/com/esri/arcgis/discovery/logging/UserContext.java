package com.esri.arcgis.discovery.logging;

/**
 * The name of the user a request runs for, kept per thread and written with each log message.
 */
public class UserContext {

    /**
     * Pooled threads keep the last name set until it is set again.
     */
    private static final ThreadLocal<String> USER_NAME = ThreadLocal.withInitial(() -> "");

    public static void setUserName(String userName) {
        // Null is stored as "", so log lines always have a string user.
        USER_NAME.set(userName == null ? "" : userName);
    }

    public static String getUserName() {
        return USER_NAME.get();
    }
}
