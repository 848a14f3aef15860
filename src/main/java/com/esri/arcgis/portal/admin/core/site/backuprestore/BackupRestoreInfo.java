package com.esri.arcgis.portal.admin.core.site.backuprestore;

import org.json.JSONObject;

/**
 * The state of the site's last backup or restore, kept as given.
 */
public class BackupRestoreInfo {

    /**
     * The object is kept and returned as given, so changes made through toJSON reach this
     * instance.
     */
    private final JSONObject json;

    public BackupRestoreInfo(JSONObject json) {
        this.json = json;
    }

    public JSONObject toJSON() {
        return json;
    }

    public static BackupRestoreInfo fromJSONString(String json) {
        return new BackupRestoreInfo(new JSONObject(json));
    }
}
