package com.esri.arcgis.portal.admin.core;

/**
 * A token and the referer it was issued for, used to call a federated server.
 */
public class AccessInfo {
    private String token;
    private String referer;

    public String getToken() {
        return token;
    }

    /**
     * Returns this, so the token and the referer can be set in one chain.
     */
    public AccessInfo setToken(String token) {
        this.token = token;
        return this;
    }

    public String getReferer() {
        return referer;
    }

    public AccessInfo setReferer(String referer) {
        this.referer = referer;
        return this;
    }
}
