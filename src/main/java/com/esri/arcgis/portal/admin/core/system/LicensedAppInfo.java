package com.esri.arcgis.portal.admin.core.system;

/**
 * How an app the site holds licences for is licensed.
 */
public class LicensedAppInfo {

    private final LicenseType licenseType;

    /**
     * The type is fixed once built. One instance is made per app id.
     */
    public LicensedAppInfo(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }
}
