package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.portal.admin.core.PortalException;

import java.io.IOException;

public class ConfigStoreFactory {

    private ConfigStoreFactory() {
    }

    /**
     * @return the connection to the site's config store, or null when this machine belongs to no site
     */
    public static ConfigStoreConnection getConfigStoreConnection() {
        try {
            return ConfigStoreConnection.load();
        } catch (IOException e) {
            // Wrapped so callers need not declare IOException. A missing file is not a failure and
            // gives null.
            throw new PortalException(e);
        }
    }

    /**
     * @return the site's config store, or null when this machine belongs to no site
     */
    public static ConfigStore getConfigStore() {
        ConfigStoreConnection connection = getConfigStoreConnection();
        if (connection == null) {
            return null;
        }
        // A new store is built on every call and connected to the connection's directory, which
        // connect creates if needed.
        ConfigStore store = new FileConfigStore();
        store.connect(connection);
        return store;
    }
}
