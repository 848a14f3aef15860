package com.esri.arcgis.portal.admin.core.system;

import org.json.JSONObject;

/**
 * The system properties of the site, a JSON object of named settings (for example WebContextURL).
 */
public class SystemProperties extends JSONObject {

    public SystemProperties(String json) {
        super(json);
    }

    public JSONObject toJSON() {
        // Returns this object itself, so changes to the result change the properties.
        return this;
    }
}
