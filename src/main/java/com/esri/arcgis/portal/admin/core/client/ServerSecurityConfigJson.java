package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The security configuration of a federated server.
 */
public class ServerSecurityConfigJson extends JSONObject {

    /**
     * Throws a JSONException when the text is not a JSON object.
     */
    public ServerSecurityConfigJson(String json) {
        super(json);
    }
}
