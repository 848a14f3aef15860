package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The REST info document of a federated server.
 */
public class ServerRestInfoJson extends JSONObject {

    /**
     * Throws a JSONException when the text is not a JSON object.
     */
    public ServerRestInfoJson(String json) {
        super(json);
    }
}
