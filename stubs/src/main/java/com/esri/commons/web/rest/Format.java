/*
 * Stand-in for the web REST framework's response format: the value of a request's "f" parameter.
 */
package com.esri.commons.web.rest;

public enum Format {
    HTML, JSON, PJSON, TJSON;

    public static Format fromString(String f) {
        for (Format format : values()) {
            if (format.name().equalsIgnoreCase(f)) {
                return format;
            }
        }
        return HTML;
    }
}
