/*
 * Each code carries a message template with one {0} slot. params passes the code and its arguments
 * to LogCode.withParams, and the result can be handed to PortalLogger.log. The three URL codes
 * differ only in which source of the portal URLs failed.
 */
package com.esri.gw.logging;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the sharing service.
 */
public enum GWLogCode implements LogCode {
    UNABLE_TO_CLEAR_CACHE("Unable to clear the cache: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME("Failed to configure the portal URLs from the local host name: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY("Failed to configure the portal URLs from the WebContextURL property: {0}"),
    FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR("Failed to configure the portal URLs from the registered web adaptor: {0}");

    private final String message;

    GWLogCode(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    public LogCode params(Object... params) {
        return LogCode.withParams(this, params);
    }
}
