package com.esri.arcgis.portal.admin.core.system;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.Cryptographer;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Reads and changes the system configuration of the site kept in the config store: web adaptors, server
 * directories, system properties, the indexer, the license manager and the database administrator account.
 * A Local form changes this machine only; as this machine holds the site's config store, it is the same change.
 */
public class SystemManager {

    public static boolean e;

    private static final String DB_ADMIN_ACCOUNT = "dbAdminAccount";

    public SystemManager() {
    }

    /**
     * Looked up on every call rather than cached.
     */
    private static ConfigStore store() {
        return ConfigStoreFactory.getConfigStore();
    }

    /**
     * @return the apps the site holds licences for, by app id: the apps of the organizations' entitlements,
     *         licensed by authorization when the site uses a license manager
     */
    public Map<String, LicensedAppInfo> getLicensedAppInfoMap() {
        // One license type applies to all apps: AUTHORIZATION while license manager info is
        // stored, otherwise ENTITLEMENT.
        LicenseType type = store().getLicenseManagerInfo() != null ? LicenseType.AUTHORIZATION
                : LicenseType.ENTITLEMENT;
        Map<String, LicensedAppInfo> apps = new HashMap<String, LicensedAppInfo>();
        // Entitlements without an appId are skipped. An app entitled in several organizations ends
        // up as one entry.
        for (List<JSONObject> entitlements : store().getAllOrgEntitlements().values()) {
            for (JSONObject entitlement : entitlements) {
                if (entitlement.has("appId")) {
                    apps.put(entitlement.getString("appId"), new LicensedAppInfo(type));
                }
            }
        }
        return apps;
    }

    public WebAdaptor[] getAllWebAdaptors() {
        return store().getAllWebAdaptors();
    }

    public WebAdaptor getWebAdaptor(String id) {
        return store().getWebAdaptor(id);
    }

    public void registerWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        registerWebAdaptorLocal(webAdaptor, clearCache);
    }

    /**
     * Registers the web adaptor under a new id; its URL must be valid and not registered yet.
     */
    public void registerWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        // URLs are compared ignoring case, so URLs that differ only in case count as the same
        // adaptor.
        for (WebAdaptor registered : getAllWebAdaptors()) {
            if (registered.getURL().equalsIgnoreCase(webAdaptor.getURL())) {
                throw new PortalException("A web adaptor is already registered with the URL '" + webAdaptor.getURL()
                        + "'.");
            }
        }
        // Any id already on the adaptor is replaced by a random UUID, so callers cannot choose the
        // id.
        webAdaptor.setId(UUID.randomUUID().toString());
        // URL validity is checked only after the duplicate check, in putWebAdaptor.
        putWebAdaptor(webAdaptor);
    }

    public void editWebAdaptor(WebAdaptor webAdaptor, boolean clearCache) {
        editWebAdaptorLocal(webAdaptor, clearCache);
    }

    /**
     * Changes the fields given (not empty, ports not 0) of a registered web adaptor and keeps the others.
     */
    public void editWebAdaptorLocal(WebAdaptor webAdaptor, boolean clearCache) {
        // Throws when the id is null or not registered, before anything is merged.
        JSONObject json = findWebAdaptor(webAdaptor.getId()).toJSON();
        JSONObject edits = webAdaptor.toJSON();
        for (String key : edits.keySet()) {
            Object value = edits.get(key);
            // An empty string or the integer 0 counts as not given. An edit therefore can neither
            // clear a field nor set a port to 0. For example, an edit with httpPort 0 and
            // httpsPort 443 keeps the stored HTTP port and sets HTTPS to 443.
            if (!"".equals(value) && !Integer.valueOf(0).equals(value)) {
                json.put(key, value);
            }
        }
        // Rebuilt from the merged JSON, so the stored adaptor keeps its registered id and the
        // fields that were not edited.
        putWebAdaptor(WebAdaptor.fromJSONString(json.toString()));
    }

    public void unregisterWebAdaptor(String id) {
        unregisterWebAdaptorLocal(id);
    }

    public void unregisterWebAdaptorLocal(String id) {
        // Throws when the id is not registered, so a removal never silently does nothing.
        store().removeWebAdaptor(findWebAdaptor(id).getId());
    }

    private WebAdaptor findWebAdaptor(String id) {
        // A null id is rejected without asking the store.
        WebAdaptor webAdaptor = id == null ? null : getWebAdaptor(id);
        if (webAdaptor == null) {
            throw new PortalException("The web adaptor '" + id + "' is not registered.");
        }
        return webAdaptor;
    }

    private void putWebAdaptor(WebAdaptor webAdaptor) {
        // For both registering and editing, the URL must parse as a java.net.URL, which needs a
        // known protocol.
        try {
            new URL(webAdaptor.getURL());
        } catch (MalformedURLException ex) {
            throw new PortalException("The web adaptor URL '" + webAdaptor.getURL() + "' is not valid.");
        }
        store().putWebAdaptor(webAdaptor);
    }

    public WebAdaptorConfig getWebAdaptorConfig() {
        return store().getWebAdaptorConfig();
    }

    public void updateWebAdaptorConfig(WebAdaptorConfig config) {
        store().putWebAdaptorConfig(config);
    }

    public ServerDirectory[] getAllServerDirectories() {
        return store().getAllServerDirectories();
    }

    public ServerDirectory getServerDirectory(String name) {
        return store().getServerDirectory(name);
    }

    public ServerDirectory[] getServerDirectories(ServerDirectoryType type) {
        return store().getServerDirectoriesByType(type);
    }

    /**
     * Registers a directory under a name not registered yet.
     */
    public void registerServerDirectory(ServerDirectory directory) {
        // Checked before the duplicate lookup, so a null name never reaches the store.
        if (directory.getName() == null || directory.getName().isEmpty()) {
            throw new PortalException("The directory needs a name.");
        }
        if (getServerDirectory(directory.getName()) != null) {
            throw new PortalException("A directory is already registered with the name '" + directory.getName()
                    + "'.");
        }
        putServerDirectory(directory);
    }

    public void editDirectory(ServerDirectory directory) {
        editDirectoryLocal(directory);
    }

    public void editDirectoryLocal(ServerDirectory directory) {
        // Only a registered name can be edited. The name is the key, so it cannot be changed here.
        if (getServerDirectory(directory.getName()) == null) {
            throw new PortalException("The directory '" + directory.getName() + "' is not registered.");
        }
        putServerDirectory(directory);
    }

    /**
     * Stores the directory once its path is a directory, created when it does not exist.
     */
    private void putServerDirectory(ServerDirectory directory) {
        String path = directory.getDirectoryPath();
        // An existing directory is kept as is; otherwise mkdirs creates it along with any missing
        // parents. A path that names a file, or one mkdirs cannot create, fails.
        if (path == null || path.isEmpty() || !(new File(path).isDirectory() || new File(path).mkdirs())) {
            throw new PortalException("The directory path '" + path + "' is not a directory that can be created.");
        }
        store().putServerDirectory(directory);
    }

    public void updateIndexerInfoLocal(IndexerInfo info) {
        store().putIndexerInfo(info);
    }

    public void updateLicenseManagerLocal(LicenseManagerInfo info) {
        store().putLicenseManagerInfo(info);
    }

    /**
     * @return the stored system properties, empty when none are stored
     */
    public SystemProperties getSystemProperties() {
        ConfigStore store = store();
        // A missing config store is tolerated here and gives empty properties.
        SystemProperties properties = store == null ? null : store.getSystemProperties();
        return properties != null ? properties : new SystemProperties("{}");
    }

    /**
     * Replaces the system properties; the database administrator account is kept.
     */
    public void updateSystemPropertiesLocal(SystemProperties properties) {
        SystemProperties current = getSystemProperties();
        // The stored account wins over any account in the given properties, so this call can
        // neither change nor remove it. The given object is changed in place.
        if (current.has(DB_ADMIN_ACCOUNT)) {
            properties.put(DB_ADMIN_ACCOUNT, current.get(DB_ADMIN_ACCOUNT));
        }
        store().putSystemProperties(properties);
    }

    /**
     * Keeps the database administrator account in the system properties, its password encrypted.
     */
    public void updateDBAdminAccountLocal(String username, String password) throws UnsupportedEncodingException {
        // Read, change, write: the other system properties are kept as stored.
        SystemProperties properties = getSystemProperties();
        properties.put(DB_ADMIN_ACCOUNT, new JSONObject().put("username", username)
                .put("password", new Cryptographer().encrypt(password)));
        store().putSystemProperties(properties);
    }
}
