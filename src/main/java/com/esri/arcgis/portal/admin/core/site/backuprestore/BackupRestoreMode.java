/*
 * Kinds of backup or restore; FULL is the only one.
 */
package com.esri.arcgis.portal.admin.core.site.backuprestore;

public enum BackupRestoreMode {
    FULL
}
