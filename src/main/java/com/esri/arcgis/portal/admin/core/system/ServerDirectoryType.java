package com.esri.arcgis.portal.admin.core.system;

/**
 * What a server directory holds.
 */
public enum ServerDirectoryType {
    /**
     * The constant names are stored and read back by name, so renaming one breaks stored
     * directories.
     */
    CONTENT,
    INDEX,
    DB,
    TEMP
}
