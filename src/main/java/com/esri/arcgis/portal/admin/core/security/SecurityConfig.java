/*
 * Pairs the site's user and group identity stores with a free-form JSON object of other settings.
 * toJSON flattens them into one object with the stores under two fixed keys, and fromJSONString
 * splits such an object back apart.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.discovery.json.JSONSerializable;

import org.json.JSONObject;

/**
 * The security configuration of the site: its user and group stores and its other settings (properties), which
 * are written next to the stores.
 */
public class SecurityConfig implements JSONSerializable {

    /**
     * These key names are shared by toJSON and fromJSONString; a setting stored under either key
     * is overwritten by the store when written.
     */
    private static final String USER_STORE = "userStoreConfig";
    private static final String GROUP_STORE = "groupStoreConfig";

    private final IdentityStoreConfig userStoreConfig;
    private final IdentityStoreConfig groupStoreConfig;
    /**
     * Starts empty so that toJSON works even when setProperties is never called.
     */
    private JSONObject properties = new JSONObject();

    /**
     * A missing store is the built-in one.
     */
    public SecurityConfig(IdentityStoreConfig userStoreConfig, IdentityStoreConfig groupStoreConfig) {
        // For example, new SecurityConfig(null, null) gives two built-in stores, the default that
        // SiteSecurityManager.getSecurityConfig falls back to.
        this.userStoreConfig = userStoreConfig != null ? userStoreConfig
                : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
        this.groupStoreConfig = groupStoreConfig != null ? groupStoreConfig
                : new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
    }

    public static SecurityConfig fromJSONString(String json) {
        JSONObject o = new JSONObject(json);
        // remove takes the two store entries out of o, so the object kept as settings holds only
        // the remaining keys.
        SecurityConfig config = new SecurityConfig(
                IdentityStoreConfig.fromJSONString(o.remove(USER_STORE).toString()),
                IdentityStoreConfig.fromJSONString(o.remove(GROUP_STORE).toString()));
        config.setProperties(o);
        return config;
    }

    public JSONObject getProperties() {
        // Returns the live object, not a copy, so changes made to it show up in the next toJSON.
        return properties;
    }

    public void setProperties(JSONObject properties) {
        this.properties = properties;
    }

    @Override
    public JSONObject toJSON() {
        // The text round trip copies the settings, so adding the two store keys leaves the
        // properties object itself unchanged.
        JSONObject json = new JSONObject(properties.toString());
        json.put(USER_STORE, userStoreConfig.toJSON());
        json.put(GROUP_STORE, groupStoreConfig.toJSON());
        return json;
    }
}
