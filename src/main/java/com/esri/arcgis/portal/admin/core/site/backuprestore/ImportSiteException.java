/*
 * Checked exception that carries a message and no cause.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

public class ImportSiteException extends Exception {

    public ImportSiteException(String message) {
        super(message);
    }
}
