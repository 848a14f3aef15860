package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/**
 * How the portal issues its tokens, as the JSON it was given.
 */
public class TokenConfig {

    private final JSONObject json;

    public TokenConfig(String json) {
        this.json = new JSONObject(json);
    }

    public JSONObject toJSON() {
        // Returns the held object itself, so changes to it change this config.
        return json;
    }
}
