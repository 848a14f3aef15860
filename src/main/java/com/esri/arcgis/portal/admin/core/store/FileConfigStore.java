/*
 * Stores each kind of site configuration as a JSON file under the directory set by connect, which
 * every read and write resolves against, so connect must come first. Writes go through write, and
 * reads go through read, which returns null for an absent file and turns I/O or parse failures
 * into PortalException. Collections list their entries by scanning a folder and decoding the file
 * names back into keys. The keystore is the exception: it is kept as raw bytes in a file named
 * keystore, with no suffix.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.IndexerConfig;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreInfo;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.content.LivingAtlasAccessCredential;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A config store kept as JSON files in one directory. A single object is a file named after its kind, an entry of
 * a collection is a file named after its key in a folder named after the collection.
 */
public class FileConfigStore implements ConfigStore {

    /**
     * file adds this suffix to every file name and keys strips it again; keys also lists only
     * files that end with it.
     */
    private static final String JSON = ".json";

    /**
     * Root of the store; null before connect and again after disconnect.
     */
    private File dir;

    /** Rebuilds a stored object from its JSON text. */
    private interface Parser<T> {
        /**
         * Declared to throw Exception so that constructor and factory references can be passed in
         * directly; read wraps anything thrown in a PortalException.
         */
        T parse(String json) throws Exception;
    }

    @Override
    public void connect(ConfigStoreConnection connection) {
        // The connection string is used directly as the directory path, and mkdirs lets a new
        // store be written at once while keeping any existing content.
        dir = new File(connection.getConnectionString());
        dir.mkdirs();
    }

    @Override
    public void disconnect() {
        // After this the store cannot be used again until connect is called.
        dir = null;
    }

    /**
     * Removes everything the store holds.
     */
    @Override
    public void cleanup() {
        // Deletes the whole tree and then recreates the directory empty, so the store stays
        // connected; createSite calls this right after connect to drop anything a half-finished
        // creation left behind.
        FileUtil.deleteDir(dir.getPath());
        dir.mkdirs();
    }

    private File file(String collection, String key) {
        // A null collection means a single top-level object: file(null, "siteconfig") gives
        // dir/siteconfig.json, while file("machines", "portal.example.com") gives
        // dir/machines/portal.example.com.json.
        File folder = collection == null ? dir : new File(dir, collection);
        // URL encoding keeps a key with reserved characters inside one file name: "a/b" becomes
        // "a%2Fb.json", and a space becomes "+".
        return new File(folder, URLEncoder.encode(key, StandardCharsets.UTF_8) + JSON);
    }

    private String write(String collection, String key, String text) {
        File file = file(collection, key);
        // Creates the collection folder on demand, so the first entry of a collection needs no
        // setup.
        file.getParentFile().mkdirs();
        try {
            // writeString replaces an existing file, so a put with a key that is already stored
            // overwrites that entry.
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new PortalException(e);
        }
        // Returns the key the object was stored under; putServerDirectory, for example, returns
        // the directory's name.
        return key;
    }

    private String read(String collection, String key) {
        File file = file(collection, key);
        try {
            // An absent file gives null, which the getters pass on as "nothing stored".
            return file.isFile() ? Files.readString(file.toPath()) : null;
        } catch (IOException e) {
            throw new PortalException(e);
        }
    }

    private <T> T read(String collection, String key, Parser<T> parser) {
        String text = read(collection, key);
        try {
            // A null text skips the parser, so an absent object reads as null rather than failing.
            return text == null ? null : parser.parse(text);
        } catch (Exception e) {
            throw new PortalException(e);
        }
    }

    private void remove(String collection, String key) {
        // The result of delete is ignored, so removing an absent entry does nothing.
        file(collection, key).delete();
    }

    private List<String> keys(String collection) {
        List<String> keys = new ArrayList<String>();
        // listFiles returns null for a collection folder that does not exist yet, which the check
        // below turns into an empty list.
        File[] files = new File(dir, collection).listFiles((d, name) -> name.endsWith(JSON));
        if (files != null) {
            // Files sort by path name, so entries come back ordered by their encoded file names
            // rather than by when they were written.
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                // Strips the suffix and reverses the encoding done in file: "a%2Fb.json" gives the
                // key "a/b".
                keys.add(URLDecoder.decode(name.substring(0, name.length() - JSON.length()), StandardCharsets.UTF_8));
            }
        }
        return keys;
    }

    private <T> List<T> readAll(String collection, Parser<T> parser) {
        List<T> values = new ArrayList<T>();
        for (String key : keys(collection)) {
            // Each entry is read and parsed separately, so one unparsable file fails the whole
            // call.
            values.add(read(collection, key, parser));
        }
        return values;
    }

    @Override
    public String putWebAdaptorConfig(WebAdaptorConfig config) {
        return write(null, "webadaptorconfig", config.toJSON().toString());
    }

    @Override
    public WebAdaptorConfig getWebAdaptorConfig() {
        return read(null, "webadaptorconfig", WebAdaptorConfig::fromJSONString);
    }

    @Override
    public void removeWebAdaptorConfig() {
        remove(null, "webadaptorconfig");
    }

    @Override
    public String putWebAdaptor(WebAdaptor webAdaptor) {
        // Web adaptors are keyed by their id as text, so putting one with an existing id replaces
        // it.
        return write("webadaptors", String.valueOf(webAdaptor.getId()), webAdaptor.toJSON().toString());
    }

    @Override
    public WebAdaptor getWebAdaptor(String id) {
        return read("webadaptors", id, WebAdaptor::fromJSONString);
    }

    @Override
    public WebAdaptor[] getAllWebAdaptors() {
        return readAll("webadaptors", WebAdaptor::fromJSONString).toArray(new WebAdaptor[0]);
    }

    @Override
    public void removeWebAdaptor(String id) {
        remove("webadaptors", id);
    }

    @Override
    public String putServerDirectory(ServerDirectory directory) {
        JSONObject json = directory.toJSON();
        // The key comes from the "name" field of the directory's JSON, and getString throws if
        // that field is absent.
        return write("directories", json.getString("name"), json.toString());
    }

    @Override
    public ServerDirectory getServerDirectory(String name) {
        return read("directories", name, ServerDirectory::fromJSONString);
    }

    @Override
    public ServerDirectory[] getAllServerDirectories() {
        return readAll("directories", ServerDirectory::fromJSONString).toArray(new ServerDirectory[0]);
    }

    @Override
    public ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type) {
        // No index by type is kept: every directory is read and parsed, then filtered.
        List<ServerDirectory> found = new ArrayList<ServerDirectory>();
        for (ServerDirectory directory : getAllServerDirectories()) {
            if (directory.getDirectoryType() == type) {
                found.add(directory);
            }
        }
        return found.toArray(new ServerDirectory[0]);
    }

    @Override
    public void removeServerDirectory(String name) {
        remove("directories", name);
    }

    @Override
    public String putTokenConfig(TokenConfig config) {
        return write(null, "tokenconfig", config.toJSON().toString());
    }

    @Override
    public TokenConfig getTokenConfig() {
        // TokenConfig's constructor takes JSON text, so it serves as the parser as it is.
        return read(null, "tokenconfig", TokenConfig::new);
    }

    @Override
    public String putSecurityConfig(SecurityConfig config) {
        // SecurityConfig.toJSON writes the settings and both stores into this one file, and
        // SecurityConfig::fromJSONString below splits them apart again.
        return write(null, "securityconfig", config.toJSON().toString());
    }

    @Override
    public SecurityConfig getSecurityConfig() {
        return read(null, "securityconfig", SecurityConfig::fromJSONString);
    }

    @Override
    public String putLanguagesConfig(List<String> languages) {
        // The list is kept as a JSON array of strings.
        return write(null, "languages", new JSONArray(languages).toString());
    }

    @Override
    public List<String> getLanguagesConfig() {
        JSONArray array = read(null, "languages", JSONArray::new);
        // Null means nothing is stored; a stored empty array gives an empty list instead.
        if (array == null) {
            return null;
        }
        List<String> languages = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            languages.add(array.getString(i));
        }
        return languages;
    }

    @Override
    public String putIndexerInfo(IndexerInfo info) {
        return write(null, "indexerinfo", info.toJSON().toString());
    }

    @Override
    public IndexerInfo getIndexerInfo() {
        return read(null, "indexerinfo", IndexerInfo::new);
    }

    @Override
    public String putSystemProperties(SystemProperties properties) {
        return write(null, "systemproperties", properties.toJSON().toString());
    }

    @Override
    public SystemProperties getSystemProperties() {
        return read(null, "systemproperties", SystemProperties::new);
    }

    @Override
    public String putLogConfig(LogConfig config) {
        return write(null, "logconfig", config.toJSON().toString());
    }

    @Override
    public LogConfig getLogConfig() {
        return read(null, "logconfig", LogConfig::fromJSONString);
    }

    @Override
    public String putLicenseManagerInfo(LicenseManagerInfo info) {
        return write(null, "licensemanagerinfo", info.toJSON().toString());
    }

    @Override
    public LicenseManagerInfo getLicenseManagerInfo() {
        return read(null, "licensemanagerinfo", LicenseManagerInfo::fromJSONString);
    }

    @Override
    public String putOrgEntitlements(String orgId, List<JSONObject> entitlements) {
        // Each organization gets one file in the collection, holding its entitlements as a JSON
        // array.
        return write("entitlements", orgId, new JSONArray(entitlements).toString());
    }

    @Override
    public void removeOrgEntilements(String orgId) {
        remove("entitlements", orgId);
    }

    @Override
    public Map<String, List<JSONObject>> getAllOrgEntitlements() {
        // A HashMap keeps no order, so the sorted key order from keys is lost in the result.
        Map<String, List<JSONObject>> all = new HashMap<String, List<JSONObject>>();
        for (String orgId : keys("entitlements")) {
            JSONArray array = read("entitlements", orgId, JSONArray::new);
            List<JSONObject> entitlements = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                entitlements.add(array.getJSONObject(i));
            }
            all.put(orgId, entitlements);
        }
        return all;
    }

    @Override
    public SSLConfig getSSLConfig() {
        return read(null, "sslconfig", SSLConfig::fromJSONString);
    }

    @Override
    public String putSSLConfig(SSLConfig config) {
        return write(null, "sslconfig", config.toJSON().toString());
    }

    @Override
    public byte[] getKeyStore() {
        // Because this file has no .json suffix, the JSON helpers never see it; it is read
        // directly as bytes.
        File file = new File(dir, "keystore");
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (IOException e) {
            throw new PortalException(e);
        }
    }

    @Override
    public String putKeyStore(byte[] keyStore) {
        try {
            // Files.write creates or truncates the file; unlike write, it creates no folder,
            // because the root already exists from connect.
            Files.write(new File(dir, "keystore").toPath(), keyStore);
        } catch (IOException e) {
            throw new PortalException(e);
        }
        return "keystore";
    }

    @Override
    public String putPortalMachine(PortalMachine machine) {
        // Machines are keyed by machine name, which is the name removePortalMachine later deletes
        // them by.
        return write("machines", machine.getMachineName(), machine.toJSON().toString());
    }

    @Override
    public PortalMachine getPortalMachine(String machineName) {
        return read("machines", machineName, PortalMachine::fromJSONString);
    }

    @Override
    public ArrayList<PortalMachine> getAllPortalMachines() {
        // Copies the list into an ArrayList to match the declared return type.
        return new ArrayList<PortalMachine>(readAll("machines", PortalMachine::fromJSONString));
    }

    @Override
    public void removePortalMachine(String machineName) {
        remove("machines", machineName);
    }

    @Override
    public String putSiteConfig(SiteConfig config) {
        // createSite stores this last, and isSiteConfigured tests for it, so its presence marks a
        // finished site.
        return write(null, "siteconfig", config.toJSON().toString());
    }

    @Override
    public SiteConfig getSiteConfig() {
        return read(null, "siteconfig", SiteConfig::fromJSONString);
    }

    @Override
    public String putBackupRestoreInfo(BackupRestoreInfo info) {
        return write(null, "backuprestoreinfo", info.toJSON().toString());
    }

    @Override
    public BackupRestoreInfo getBackupRestoreInfo() {
        return read(null, "backuprestoreinfo", BackupRestoreInfo::fromJSONString);
    }

    @Override
    public String putContentStoreConfig(String config) {
        // The text is stored exactly as given, with nothing that checks it is JSON, and
        // getContentStoreConfig returns it unparsed.
        return write(null, "contentstore", config);
    }

    @Override
    public String getContentStoreConfig() {
        return read(null, "contentstore");
    }

    @Override
    public String putIndexConfig(IndexerConfig config) {
        return write(null, "indexconfig", config.toJSON().toString());
    }

    @Override
    public IndexerConfig getIndexConfig() {
        return read(null, "indexconfig", IndexerConfig::fromJSONString);
    }

    @Override
    public String putLivingAtlasCredential(LivingAtlasAccessCredential credential) {
        // Credentials are keyed by the name of their type constant, so at most one is stored for
        // each type.
        return write("livingatlas", credential.getType().name(), credential.toJSON().toString());
    }

    @Override
    public LivingAtlasAccessCredential getLivingAtlasCredential(LivingAtlasAccessCredential.Type type) {
        return read("livingatlas", type.name(), LivingAtlasAccessCredential::fromJSONString);
    }

    @Override
    public void removeLivingAtlasCredential(LivingAtlasAccessCredential.Type type) {
        remove("livingatlas", type.name());
    }
}
