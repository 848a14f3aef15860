/*
 * Names one machine of the site and converts it to and from a JSON object holding only
 * machineName.
 */
package com.esri.arcgis.portal.admin.rest.machines;

import org.json.JSONObject;

/**
 * A machine of the portal site.
 */
public class PortalMachine {

    private final String machineName;

    public PortalMachine(String machineName) {
        this.machineName = machineName;
    }

    public String getMachineName() {
        return machineName;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("machineName", machineName);
    }

    public static PortalMachine fromJSONString(String json) {
        // Any other keys are ignored; getString throws when machineName is absent.
        return new PortalMachine(new JSONObject(json).getString("machineName"));
    }
}
