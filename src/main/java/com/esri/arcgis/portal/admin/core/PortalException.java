/*
 * Unchecked exception of the administration service, whose message comes from plain text, an
 * AdminLogCode's text or a wrapped cause.
 */
package com.esri.arcgis.portal.admin.core;

import com.esri.arcgis.portal.admin.AdminLogCode;

public class PortalException extends RuntimeException {

    public PortalException(String message) {
        super(message);
    }

    public PortalException(AdminLogCode code) {
        super(code.message());
    }

    public PortalException(Exception cause) {
        super(cause.getLocalizedMessage(), cause);
    }
}
