/*
 * Stand-in for the web framework's string helpers.
 */
package com.esri.commons.web.data.util;

public class WebUtil {

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
