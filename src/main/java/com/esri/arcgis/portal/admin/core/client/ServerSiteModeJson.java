package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The site mode of a federated server.
 */
public class ServerSiteModeJson extends JSONObject {

    /**
     * Throws a JSONException when the text is not a JSON object.
     */
    public ServerSiteModeJson(String json) {
        super(json);
    }
}
