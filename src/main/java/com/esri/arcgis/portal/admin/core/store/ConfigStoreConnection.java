/*
 * Records the config store's location as a connection string in a JSON file in the portal's config
 * directory. load returns null when that file is absent, which ConfigStoreFactory takes to mean
 * this machine belongs to no site; save and remove create and delete the file.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.util.PathFinder;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Where the site's config store lives. This machine belongs to the site while the connection file exists.
 */
public class ConfigStoreConnection {

    private static final String FILE = "config-store-connection.json";

    private final String connectionString;

    public ConfigStoreConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }

    static File getFile() {
        return new File(PathFinder.getConfigDir(), FILE);
    }

    static ConfigStoreConnection load() throws IOException {
        File file = getFile();
        // An absent file is the normal state of a machine that belongs to no site, not an error.
        if (!file.isFile()) {
            return null;
        }
        JSONObject json = new JSONObject(Files.readString(file.toPath()));
        return new ConfigStoreConnection(json.getString("connectionString"));
    }

    public void save() throws IOException {
        File file = getFile();
        // Creates the config directory on the first save.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new JSONObject().put("connectionString", connectionString).toString());
    }

    public void remove() {
        // The result of delete is ignored, so removing an absent file does nothing.
        getFile().delete();
    }
}
