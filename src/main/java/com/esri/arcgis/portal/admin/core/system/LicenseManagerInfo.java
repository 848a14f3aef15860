package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/**
 * Where the license manager the site uses is reached, as the JSON it was given.
 */
public class LicenseManagerInfo {

    private final JSONObject json;

    private LicenseManagerInfo(JSONObject json) {
        this.json = json;
    }

    /**
     * The string must be a JSON object, or the JSONObject constructor throws.
     */
    public static LicenseManagerInfo fromJSONString(String json) {
        return new LicenseManagerInfo(new JSONObject(json));
    }

    public JSONObject toJSON() {
        // Returns the held object itself, not a copy.
        return json;
    }
}
