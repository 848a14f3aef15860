package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

/**
 * Provides the identity stores (user and group store) of the site's security configuration.
 */
public class GWIdentityStoreProviderImpl {

    private SecurityConfig securityConfig;

    /**
     * Must run before getSecurityConfig, which returns null until then. The config is read once
     * here, not on each get.
     */
    public void init() {
        securityConfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
    }

    public SecurityConfig getSecurityConfig() {
        return securityConfig;
    }
}
