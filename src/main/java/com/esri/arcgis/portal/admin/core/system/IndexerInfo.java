package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/**
 * How the search indexer of this machine is reached.
 */
public class IndexerInfo {

    public static final int DEFAULT_PORT = 7120;

    private final JSONObject json;

    public IndexerInfo(String json) {
        this.json = new JSONObject(json);
    }

    public int getPort() {
        // Falls back to 7120 when the JSON has no port or the port is not a number.
        return json.optInt("port", DEFAULT_PORT);
    }

    public JSONObject toJSON() {
        // Returns the held object itself, so changes to it change this info.
        return json;
    }
}
