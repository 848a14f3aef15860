/*
 * Keeps the system properties read from the site manager. getSystemProperties returns null until
 * init is called, and each call to init reads them again.
 */
package com.esri.gw.account;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;

/**
 * The portal's system properties as the gateway sees them.
 */
public class GWInfo {

    private SystemProperties systemProperties;

    public void init() {
        systemProperties = SiteManager.getInstance().getSystemManager().getSystemProperties();
    }

    public SystemProperties getSystemProperties() {
        return systemProperties;
    }
}
