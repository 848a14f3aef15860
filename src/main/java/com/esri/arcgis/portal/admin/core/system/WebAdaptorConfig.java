package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONSerializable;

import org.json.JSONObject;

/**
 * The settings the web adaptors of the site share, among them the key they are registered with.
 */
public class WebAdaptorConfig implements JSONSerializable {

    private final JSONObject json;

    private WebAdaptorConfig(JSONObject json) {
        this.json = json;
    }

    public static WebAdaptorConfig fromJSONString(String json) {
        return new WebAdaptorConfig(new JSONObject(json));
    }

    public String getSharedKey() {
        // Null when the config has no sharedKey.
        return json.optString("sharedKey", null);
    }

    @Override
    public JSONObject toJSON() {
        // Returns the held object itself, so changes to it change this config.
        return json;
    }
}
