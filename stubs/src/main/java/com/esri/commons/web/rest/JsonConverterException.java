/*
 * Stand-in for the web REST framework's error when an object can't be written as JSON.
 */
package com.esri.commons.web.rest;

public class JsonConverterException extends Exception {

    public JsonConverterException(String message, Throwable cause) {
        super(message, cause);
    }
}
