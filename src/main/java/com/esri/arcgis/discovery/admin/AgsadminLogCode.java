/*
 * Message codes for domain controller lookups. Each constant keeps its enum name as the code and a
 * fixed text, and params fills that text's {0} through LogCode.withParams.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * Codes of the domain controller look-ups.
 */
public enum AgsadminLogCode implements LogCode {
    DC_LIB_LOAD_ERROR("Unable to load the library that looks up the domain controller."),
    DC_LOOKUP_FAILED("Unable to look up the domain controller."),
    DC_ATTR_LOOKUP_FAIL("Unable to look up the attribute '{0}' of the domain controller.");

    private final String message;

    AgsadminLogCode(String message) {
        this.message = message;
    }

    public String message() {
        return message;
    }

    /**
     * Only DC_ATTR_LOOKUP_FAIL has a {0}, so for the other two codes the text comes back
     * unchanged.
     */
    public LogCode params(String param) {
        return LogCode.withParams(this, param);
    }
}
