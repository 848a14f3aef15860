package com.esri.arcgis.discovery.json;

import org.json.JSONObject;

/**
 * An object that can write itself as JSON.
 */
public interface JSONSerializable {

    /**
     * LogConfig implements this; its fromJSONString reads back the same keys.
     */
    JSONObject toJSON();
}
