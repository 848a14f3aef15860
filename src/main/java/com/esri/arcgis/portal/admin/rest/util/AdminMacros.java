/*
 * Error answers share one shape, status error with a messages array, to which the three-argument
 * form adds a code and optional details.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.commons.web.rest.HttpException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the common JSON answers of the admin operations and validates their simple parameters.
 */
public class AdminMacros {

    public static JSONObject createJSONErrorObject(String[] messages) {
        return new JSONObject().put("status", "error").put("messages", new JSONArray(messages));
    }

    public static JSONObject createJSONErrorObject(String message, int code, String[] details) {
        // details is added only when given, so null leaves the key out, as in the 405 answer
        // below.
        JSONObject error = createJSONErrorObject(new String[] { message }).put("code", code);
        if (details != null) {
            error.put("details", new JSONArray(details));
        }
        return error;
    }

    public static JSONObject createOperationSuccessObject() {
        return new JSONObject().put("status", "success");
    }

    public static Object postOnlyRequest() {
        return createJSONErrorObject("This operation is only supported via POST.", 405, null);
    }

    /**
     * Blank or null input gives the default; otherwise the trimmed text must fit an int, so " 42 "
     * gives 42 while "4.2" or "3000000000" raise an HttpException naming the parameter.
     */
    public static int getValidInteger(String value, String paramName, int defaultValue) {
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new HttpException("Invalid value for '" + paramName + "': " + value + " is not an integer.");
        }
    }
}
