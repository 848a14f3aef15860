package com.esri.arcgis.portal.admin.core.site;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.log.LogManager;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreConnection;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.store.FileConfigStore;
import com.esri.arcgis.portal.admin.core.store.content.FileSystemContentStore;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.commons.indexer.SearchIndexer;

import java.io.File;
import java.security.SecureRandom;
import java.util.HexFormat;

/**
 * The portal site as this machine sees it: whether it belongs to one, creating it, leaving it, and the managers of
 * its parts.
 */
public class SiteManager {

    public static boolean E;

    /**
     * The single instance. The getters below create each manager lazily under its lock, so each
     * one is made only once.
     */
    private static final SiteManager INSTANCE = new SiteManager();
    private static final SecureRandom RANDOM = new SecureRandom();

    private SystemManager systemManager;
    private SiteSecurityManager siteSecurityManager;
    private LogManager logManager;
    private final SSLManager sslManager = new SSLManager();
    private SearchIndexer indexer;

    private SiteManager() {
    }

    public static SiteManager getInstance() {
        return INSTANCE;
    }

    public synchronized SystemManager getSystemManager() {
        if (systemManager == null) {
            systemManager = new SystemManager();
        }
        return systemManager;
    }

    public synchronized SiteSecurityManager getSiteSecurityManager() {
        if (siteSecurityManager == null) {
            siteSecurityManager = new SiteSecurityManager();
        }
        return siteSecurityManager;
    }

    public synchronized LogManager getLogManager() {
        if (logManager == null) {
            logManager = new LogManager();
        }
        return logManager;
    }

    public SSLManager getSSLManager() {
        return sslManager;
    }

    /**
     * @return whether this machine belongs to a site, that is, knows where the site's config store is
     */
    public boolean isSiteInitialized() {
        return ConfigStoreFactory.getConfigStoreConnection() != null;
    }

    /**
     * @return whether the site's config store holds the site's configuration
     */
    public boolean isSiteConfigured() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        return store != null && store.getSiteConfig() != null;
    }

    public void assertSiteConfigured() {
        if (!isSiteConfigured()) {
            throw new PortalException("The portal site is not configured.");
        }
    }

    public String getSiteKey() {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        SiteConfig config = store == null ? null : store.getSiteConfig();
        return config == null ? null : config.getSiteKey();
    }

    /**
     * 16 random bytes as 32 lowercase hex characters. Used for the key store password, the site
     * key and the site password.
     */
    private static String random() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * Creates a new site with this machine as its only member, unless the site is configured already. The site
     * configuration is stored last, so a site whose creation failed half way is created anew.
     */
    public synchronized void createSite() throws Exception {
        // Does nothing once a site config is stored, so calling it again is harmless.
        if (isSiteConfigured()) {
            return;
        }
        String home = PathFinder.getPortalHomeDir();
        String host = IPUtil.getFQLocalHost();
        // Paths are built by plain concatenation, so they fall under home only when home ends with
        // a separator. For example, "/p/" gives "/p/configstore".
        ConfigStoreConnection connection = new ConfigStoreConnection(home + "configstore");
        ConfigStore store = new FileConfigStore();
        store.connect(connection);
        store.cleanup();
        connection.save();

        new FileSystemContentStore(home + "content").configurePortalContent(false);
        store.putPortalMachine(new PortalMachine(host));
        // mkdirs does nothing when the directory already exists, which a retried creation relies
        // on.
        new File(home + "db").mkdirs();
        new File(home + "index").mkdirs();
        store.putServerDirectory(new ServerDirectory("db", home + "db", ServerDirectoryType.DB));
        store.putServerDirectory(new ServerDirectory("index", home + "index", ServerDirectoryType.INDEX));
        // A fresh random key store password; createKeyStore stores it with the SSL config.
        sslManager.createKeyStore(store, host, random());
        // Written last because it is what isSiteConfigured checks. If any step above fails, the
        // next createSite runs every step again.
        store.putSiteConfig(new SiteConfig(random(), random()));
    }

    /**
     * This machine leaves the site: it drops out of the site's machines, forgets the config store and empties its
     * database directory, so that the next start creates a new site.
     */
    public synchronized void resetMachine(ConfigStoreConnection connection, String dbDir) throws Exception {
        ConfigStore store = new FileConfigStore();
        store.connect(connection);
        // Removed under this machine's fully qualified name, the same name createSite registers it
        // with.
        store.removePortalMachine(IPUtil.getFQLocalHost());
        store.disconnect();
        connection.remove();
        // Deleting and then recreating leaves the database directory present but empty.
        FileUtil.deleteDir(dbDir);
        new File(dbDir).mkdirs();
    }

    /**
     * Undoes the high-availability setup on this machine: its HA config files go and it becomes the only machine of
     * the site.
     */
    public synchronized void rollbackHA() throws Exception {
        // The HA files go first; if deleting them throws, the machine list is left unchanged.
        new FileSystemContentStore(PathFinder.getPortalHomeDir() + "content").deleteHAConfigFiles();
        restoreToStandAlonePortal();
    }

    /**
     * Makes this machine the only machine of the site.
     */
    public synchronized void restoreToStandAlonePortal() throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        String self = IPUtil.getFQLocalHost();
        for (PortalMachine machine : store.getAllPortalMachines()) {
            // Compared ignoring case, so this machine's entry stays whatever case it was stored
            // in.
            if (!machine.getMachineName().equalsIgnoreCase(self)) {
                store.removePortalMachine(machine.getMachineName());
            }
        }
    }

    /**
     * Starts the search indexer on the port of the site's indexer info, stopping it first if it runs.
     */
    public synchronized void startIndexer() throws Exception {
        // Stopping first means at most one indexer started through this manager runs.
        stopIndexer();
        IndexerInfo info = ConfigStoreFactory.getConfigStore().getIndexerInfo();
        if (info == null) {
            // With no indexer info stored, the port comes from an empty info.
            info = new IndexerInfo("{}");
        }
        indexer = SearchIndexer.start(info.getPort());
    }

    public synchronized void stopIndexer() {
        if (indexer != null) {
            indexer.stop();
            // Cleared so that a second stop does nothing.
            indexer = null;
        }
    }
}
