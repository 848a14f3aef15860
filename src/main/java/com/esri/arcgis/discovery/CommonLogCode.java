package com.esri.arcgis.discovery;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Codes shared by all parts of the portal.
 */
public enum CommonLogCode implements LogCode {
    /** A message that has no code of its own: the message is the first parameter. */
    NO_CODE("{0}");

    /**
     * NO_CODE's "{0}" makes LogCode.withParams return the first parameter as the whole message.
     */
    private final String message;

    CommonLogCode(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }
}
