package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The REST self document of a federated server.
 */
public class ServerRestSelfJson extends JSONObject {

    /**
     * Throws a JSONException when the text is not a JSON object.
     */
    public ServerRestSelfJson(String json) {
        super(json);
    }
}
