package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONObject;

/**
 * A data item registered with a federated server: its path, type, provider and info.
 */
public class ServerDataItemJson extends JSONObject {

    public enum ItemType {
        folder, cloudStore, rasterStore, egdb, nosql
    }

    public enum DataItemStoreTypes {
        spatioTemporal
    }

    public ServerDataItemJson(String json) {
        super(json);
    }

    /**
     * Empty, not null, when the item has no "type".
     */
    public String getType() {
        return optString("type");
    }

    public String getProvider() {
        return optString("provider");
    }

    /**
     * A missing or non-object "info" gives an empty Info, never null. The result is parsed anew
     * from text, so changes to it do not reach this item.
     */
    public Info getInfo() {
        return new Info(optJSONObject("info", new JSONObject()).toString());
    }

    /**
     * The info part of a data item.
     */
    public static class Info extends JSONObject {

        Info(String json) {
            super(json);
        }

        public String getDsFeature() {
            return optString("dsFeature");
        }
    }
}
