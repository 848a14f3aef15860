/*
 * Holds the site key and password that createSite generates, converting them to and from a
 * two-field JSON object; toString gives that same JSON text.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/**
 * The site's key and password, shared by the machines of the site.
 */
public class SiteConfig {

    private final String siteKey;
    private final String sitePassword;

    public SiteConfig(String siteKey, String sitePassword) {
        this.siteKey = siteKey;
        this.sitePassword = sitePassword;
    }

    public String getSiteKey() {
        return siteKey;
    }

    public String getSitePassword() {
        return sitePassword;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("siteKey", siteKey).put("sitePassword", sitePassword);
    }

    public static SiteConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        // getString throws when either field is absent, so a siteconfig file missing one fails to
        // load, which FileConfigStore reports as a PortalException.
        return new SiteConfig(object.getString("siteKey"), object.getString("sitePassword"));
    }

    @Override
    public String toString() {
        return toJSON().toString();
    }
}
