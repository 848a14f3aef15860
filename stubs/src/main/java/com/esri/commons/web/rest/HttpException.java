/*
 * Stand-in for the web REST framework's HTTP error: a code, a message and details.
 */
package com.esri.commons.web.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds a status code, which the message-only constructor sets to 400, plus detail lines.
 */
public class HttpException extends RuntimeException {

    private final int errorCode;
    private final List<String> details = new ArrayList<String>();

    public HttpException(String message) {
        this(400, message, null, null);
    }

    public HttpException(int code, String message, Throwable cause, String[] details) {
        super(message, cause);
        this.errorCode = code;
        if (details != null) {
            this.details.addAll(Arrays.asList(details));
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public List<String> getDetails() {
        return details;
    }
}
