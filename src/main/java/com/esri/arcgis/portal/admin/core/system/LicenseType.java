package com.esri.arcgis.portal.admin.core.system;

/**
 * How an app is licensed: by an authorization from a license manager, or by entitlements.
 */
public enum LicenseType {
    /**
     * Used for every app while license manager info is stored. ENTITLEMENT is used otherwise.
     */
    AUTHORIZATION,
    ENTITLEMENT
}
