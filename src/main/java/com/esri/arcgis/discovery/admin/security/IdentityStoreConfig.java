package com.esri.arcgis.discovery.admin.security;

import org.json.JSONObject;

/**
 * The configuration of a user or group store: its type, the class that implements it when it is not built in,
 * and its properties (for LDAP the URL, the account and its password, the attributes to read).
 */
public class IdentityStoreConfig {

    private final IdentityStoreType type;
    private final String className;
    private final JSONObject properties;

    public IdentityStoreConfig(IdentityStoreType type, String className, JSONObject properties) {
        this.type = type;
        this.className = className;
        // Null becomes an empty object, so getProperties and toJSON never see null.
        this.properties = properties == null ? new JSONObject() : properties;
    }

    /**
     * "type" must be present and spelled exactly as an IdentityStoreType constant, because valueOf
     * is case-sensitive. "class" and "properties" may be absent.
     */
    public static IdentityStoreConfig fromJSONString(String json) {
        JSONObject o = new JSONObject(json);
        return new IdentityStoreConfig(IdentityStoreType.valueOf(o.getString("type")), o.optString("class", null),
                o.optJSONObject("properties"));
    }

    public IdentityStoreType getType() {
        return type;
    }

    /**
     * Returns the stored object itself, so changes to it appear in toJSON.
     */
    public JSONObject getProperties() {
        return properties;
    }

    public JSONObject toJSON() {
        // putOpt leaves "class" out when it is null.
        return new JSONObject().put("type", type.name()).putOpt("class", className).put("properties", properties);
    }
}
