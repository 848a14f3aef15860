package com.esri.arcgis.portal.admin.core.site;

/**
 * The site could not be created.
 */
public class SiteCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by SSLManager.createKeyStore with keytool's output when keytool fails.
     */
    public SiteCreationException(String message) {
        super(message);
    }
}
