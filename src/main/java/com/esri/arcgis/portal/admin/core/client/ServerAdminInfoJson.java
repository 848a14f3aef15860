package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The admin info document of a federated server.
 */
public class ServerAdminInfoJson extends JSONObject {

    /**
     * Parses at construction. Text that is not a JSON object throws JSONException.
     */
    public ServerAdminInfoJson(String json) {
        super(json);
    }
}
