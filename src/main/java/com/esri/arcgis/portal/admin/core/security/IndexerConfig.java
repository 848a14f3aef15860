package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/**
 * The settings of the site's search index, kept as given.
 */
public class IndexerConfig {

    private final JSONObject json;

    public IndexerConfig(JSONObject json) {
        this.json = json;
    }

    /**
     * Returns the held object itself, so changes to it change this config.
     */
    public JSONObject toJSON() {
        return json;
    }

    public static IndexerConfig fromJSONString(String json) {
        return new IndexerConfig(new JSONObject(json));
    }
}
