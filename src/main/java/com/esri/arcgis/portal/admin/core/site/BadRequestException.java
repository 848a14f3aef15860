package com.esri.arcgis.portal.admin.core.site;

import com.esri.commons.web.rest.HttpException;

/**
 * Thrown when a request cannot be served because of its input: an HTTP 400 error.
 */
public class BadRequestException extends HttpException {

    /**
     * The status is always 400. Message, cause and details are passed on as given.
     */
    public BadRequestException(String message, Throwable cause, String[] details) {
        super(400, message, cause, details);
    }
}
