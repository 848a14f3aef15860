/*
 * Rejects a request whose format is not the expected one with an HTTP 400 that names the supported
 * f value.
 */
package com.esri.gw.util;

import com.esri.commons.web.rest.HttpException;
import com.esri.gw.GWFormat;

public class GWMacros {

    public static void throwInvalidFormatHE(GWFormat format, GWFormat expected) {
        if (format != expected) {
            throw new HttpException(400, "Invalid format: '" + format + "'. The supported format is '" + expected + "'.",
                    null, new String[] { "f=" + expected });
        }
    }
}
