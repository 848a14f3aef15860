package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * The configured and real-time state of a service of a federated server.
 */
public class ServiceStatus extends JSONObject {

    /**
     * Throws a JSONException when the text is not a JSON object.
     */
    public ServiceStatus(String json) {
        super(json);
    }
}
