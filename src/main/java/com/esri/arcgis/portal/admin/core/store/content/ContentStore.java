/*
 * Declares portal content operations on top of IObjectStore. It covers setting up portal content
 * and the sharing API, and reading and saving three property sets: portal config, portal HA config
 * and nodes. It also rewrites helper-service and item URLs, checks the store, and handles the site
 * key. Import, export and backup-restore preparation report failures through ImportSiteException
 * or Exception.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import org.json.JSONObject;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.util.EnhancedProperties;

import java.util.List;
import java.util.Map;

public interface ContentStore extends IObjectStore {
   /**
    * The force flag is passed on to the implementation, and the no-argument overload below
    * supplies its own value.
    */
   void configurePortalContent(boolean force);

   void configurePortalContent();

   void configureSharingAPI();

   void storeArchivedPortalConfig();

   void deleteHAConfigFiles() throws Exception;

   EnhancedProperties getPortalConfigProperties();

   void updateHelperServices(String url) throws Exception;

   /**
    * Takes a base URL together with a map of replacements for item URLs.
    */
   void updateItemUrls(String url, Map<String, String> replacements) throws Exception;

   EnhancedProperties getNodesProperties();

   void validateSharedContent() throws Exception;

   /**
    * Saves the same EnhancedProperties type that getPortalConfigProperties returns, so values can
    * be read, changed and saved back.
    */
   void savePortalConfigProperties(EnhancedProperties properties);

   void savePortalHAConfigProperties(EnhancedProperties properties);

   EnhancedProperties getPortalHAConfigProperties();

   void saveNodesProperties(EnhancedProperties properties);

   JSONObject getPropertiesJson() throws Exception;

   void updateProductConfiguration() throws Exception;

   boolean validateContentStore();

   JSONObject getSiteKeyJson();

   /**
    * Writes the site key from a SiteConfig into the content store, and getSiteKeyJson reads it
    * back as JSON.
    */
   void storeSiteKeyToContent(SiteConfig siteConfig);

   /**
    * Receives the source path, the target path and a BackupRestoreMode, and signals failure with
    * ImportSiteException, as importContentStore does.
    */
   void preImportConfiguration(String sourcePath, String targetPath, BackupRestoreMode mode) throws ImportSiteException;

   void importContentStore(String path) throws ImportSiteException;

   boolean isDirUpdateRequired(String dir);

   /**
    * The list of updated item ids is passed to the export along with the target path and file
    * name.
    */
   void exportContentStore(String targetPath, String fileName, List<String> updatedItemIds) throws Exception;

   String getContent(String path) throws Exception;

   String getDBStagingDir() throws Exception;
}
