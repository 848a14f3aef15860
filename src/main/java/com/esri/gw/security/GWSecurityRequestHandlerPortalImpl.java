package com.esri.gw.security;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import org.json.JSONObject;

/**
 * Handles the security of sharing requests with the site's security configuration.
 */
public class GWSecurityRequestHandlerPortalImpl {

    public static boolean s;

    private JSONObject securityProperties;

    /**
     * Reads the properties once; getSecurityProperties returns null before init.
     */
    public void init() {
        securityProperties = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig().getProperties();
    }

    public JSONObject getSecurityProperties() {
        return securityProperties;
    }
}
