/*
 * Log codes of the administration service. Each constant's name is its code, and its text may hold
 * numbered placeholders that params fills in order.
 */
package com.esri.arcgis.portal.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Log codes of the administration service.
 */
public enum AdminLogCode implements LogCode {
    DIR_PATH_EMPTY("The path of the {0} directory is empty."),
    UNZIPPING_TEMPLATE_CONTENT("Unzipping the template content into the content directory."),
    COPYING_TEMPLATE_CONTENT("Copying the template content into the content directory."),
    UNABLE_TO_UNZIP_PORTAL_CONTENT("Unable to unzip or copy the portal content into the content directory."),
    COPYING_DIRECTORY_INACCESSIBLE("The directory to copy from cannot be accessed."),
    FAILED_TO_REGISTER_PORTAL_DIR("Failed to register the {0} directory: {1}"),
    ERROR_AT_CHECK_UPDATE_URL("Error while updating the URLs in the content: {0}"),
    SHARED_CONTENT_FOLDER_EMPTY("The path of the shared content directory is empty."),
    SHARED_CONTENT_FOLDER_NOT_EXISTS("The shared content directory does not exist."),
    SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS("The portal cannot write to the shared content directory."),
    SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER("The shared content directory has no items directory."),
    SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE("The site is set up but its content directory cannot be accessed."),
    RENAME_DIR_FAILED("Failed to rename the directory {0}."),
    IMPORT_CONTENT_FAILED("Failed to import the content.");

    /**
     * The fixed text: params never changes it and returns a new LogCode that carries the filled-in
     * copy.
     */
    private final String message;

    AdminLogCode(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    /**
     * Replaces {0}, {1} in order: FAILED_TO_REGISTER_PORTAL_DIR.params("content", "denied") gives
     * "Failed to register the content directory: denied". A placeholder with no parameter stays as
     * written, and extra parameters are ignored.
     */
    public LogCode params(String... params) {
        return LogCode.withParams(this, (Object[]) params);
    }
}
