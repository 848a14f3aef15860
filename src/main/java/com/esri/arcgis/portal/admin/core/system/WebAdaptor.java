/*
 * Carries one web adaptor between the config store's JSON and SystemManager, which sets the id at
 * registration and, on edit, takes only the fields of a partial adaptor that are neither empty nor
 * 0.
 */
package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.discovery.json.JSONSerializable;

import org.json.JSONObject;

/**
 * A web adaptor that forwards requests from a web server to the portal. Its id is given when it is registered.
 */
public class WebAdaptor implements JSONSerializable {

    private String id;
    private final String machineName;
    private final String machineIP;
    private String description;
    private final String url;
    private int httpPort;
    private int httpsPort;

    /**
     * Leaves the id and description null and both ports 0, the values SystemManager treats as not
     * given.
     */
    public WebAdaptor(String url, String machineName, String machineIP) {
        this(null, machineName, machineIP, null, url, 0, 0);
    }

    public WebAdaptor(String id, String machineName, String machineIP, String description, String url, int httpPort,
            int httpsPort) {
        this.id = id;
        this.machineName = machineName;
        this.machineIP = machineIP;
        this.description = description;
        this.url = url;
        this.httpPort = httpPort;
        this.httpsPort = httpsPort;
    }

    public static WebAdaptor fromJSONString(String json) {
        JSONObject o = new JSONObject(json);
        // The URL is read from webAdaptorURL; absent strings become null and absent ports 0, so
        // {"webAdaptorURL":"u"} gives an adaptor with no id and both ports 0.
        return new WebAdaptor(o.optString("id", null), o.optString("machineName", null),
                o.optString("machineIP", null), o.optString("description", null), o.optString("webAdaptorURL", null),
                o.optInt("httpPort"), o.optInt("httpsPort"));
    }

    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    public String getURL() {
        return url;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public void setHttpsPort(int httpsPort) {
        this.httpsPort = httpsPort;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public JSONObject toJSON() {
        // putOpt omits null strings, but both ports are always written, so an adaptor with no
        // ports still carries "httpPort":0 and "httpsPort":0, which SystemManager's edit skips as
        // unset.
        return new JSONObject().putOpt("id", id).putOpt("machineName", machineName).putOpt("machineIP", machineIP)
                .putOpt("webAdaptorURL", url).putOpt("description", description).put("httpPort", httpPort)
                .put("httpsPort", httpsPort);
    }
}
