package com.esri.arcgis.portal.admin.rest.log;

import com.esri.commons.web.rest.HttpException;

/**
 * Checks of the parameters of the log operations.
 */
public class LogResource {

    /**
     * The time in milliseconds since the epoch, or null when the value is empty.
     */
    public static Long getValidatedTime(String value, String paramName) {
        // Surrounding whitespace is ignored, so " 42 " gives 42, and a blank value counts as
        // absent.
        if (value == null || value.trim().isEmpty())
            return null;
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // The parameter name appears in the message only when one is given.
            String name = paramName == null || paramName.isEmpty() ? "" : " for " + paramName;
            throw new HttpException(400, "Invalid time '" + value + "'" + name
                    + ": milliseconds since the epoch are expected.", e, null);
        }
    }
}
