/*
 * Wraps a list of web adaptors as one JSON object whose only key is the given name.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A list of web adaptors, written under the given name.
 */
public class WebAdaptorInfos implements JSONSerializable {

    private final List<WebAdaptor> webAdaptors;
    private final String name;

    public WebAdaptorInfos(List<WebAdaptor> webAdaptors, String name) {
        this.webAdaptors = webAdaptors;
        this.name = name;
    }

    @Override
    public JSONObject toJSON() {
        // Entries keep the list's order; an empty list still writes the name with an empty array.
        JSONArray array = new JSONArray();
        for (WebAdaptor webAdaptor : webAdaptors) {
            array.put(webAdaptor.toJSON());
        }
        return new JSONObject().put(name, array);
    }
}
