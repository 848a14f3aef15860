/*
 * Administration messages. getMessage returns the plain text with its placeholders filled, not a
 * LogCode.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Messages of the administration service.
 */
public enum AdminMessages implements LogCode {
    SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS("Unable to generate a token for the server: the user name or password is not valid."),
    FAILED_GENERATE_TOKEN_FOR_SERVER("Failed to generate a token for the server {0} as user {1}: {2}"),
    FAILED_TO_GET_URL("Failed to get the URL {0}."),
    FAILED_TO_POST_URL("Failed to post to the URL {0}.");

    private final String message;

    AdminMessages(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    /**
     * Parameter i fills {i}: FAILED_TO_GET_URL.getMessage("a") returns "Failed to get the URL a.".
     */
    public String getMessage(String... params) {
        return LogCode.withParams(this, (Object[]) params).message();
    }
}
