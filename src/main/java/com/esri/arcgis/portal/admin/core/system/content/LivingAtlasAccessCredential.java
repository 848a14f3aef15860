/*
 * Holds a username and password tied to a credential type and converts them to and from JSON, with
 * the type written by its constant name.
 */
package com.esri.arcgis.portal.admin.core.system.content;

import org.json.JSONObject;

/**
 * The account through which the portal reaches Living Atlas content of one type.
 */
public class LivingAtlasAccessCredential {

    public enum Type {
        SUBSCRIBER, PREMIUM
    }

    private final Type type;
    private final String username;
    private final String password;

    public LivingAtlasAccessCredential(Type type, String username, String password) {
        this.type = type;
        this.username = username;
        this.password = password;
    }

    public Type getType() {
        return type;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("type", type.name()).put("username", username).put("password", password);
    }

    public static LivingAtlasAccessCredential fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        // All three keys are required: getString throws when one is absent, and valueOf throws
        // unless type is exactly SUBSCRIBER or PREMIUM.
        return new LivingAtlasAccessCredential(Type.valueOf(object.getString("type")),
                object.getString("username"), object.getString("password"));
    }
}
