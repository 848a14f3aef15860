/*
 * Declares the operations of a portal configuration store that is opened with connect and closed
 * with disconnect, with cleanup as a separate operation. Most settings are single objects written
 * by a put method and read back by a matching get method. Web adaptors, server directories, portal
 * machines, organization entitlements and Living Atlas credentials are instead kept per key, so
 * they also have remove methods and, for most of them, a method that returns all entries. Every
 * put method returns a String.
 */
package com.esri.arcgis.portal.admin.core.store;

import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ConfigStore {
   /**
    * Receives the ConfigStoreConnection that the implementation connects with; disconnect is its
    * counterpart.
    */
   void connect(ConfigStoreConnection connection);

   void disconnect();

   void cleanup();

   String putWebAdaptorConfig(WebAdaptorConfig config);

   WebAdaptorConfig getWebAdaptorConfig();

   void removeWebAdaptorConfig();

   String putWebAdaptor(WebAdaptor webAdaptor);

   /**
    * Web adaptors are stored and removed by an id, and that id is the argument here.
    */
   WebAdaptor getWebAdaptor(String id);

   WebAdaptor[] getAllWebAdaptors();

   void removeWebAdaptor(String id);

   String putServerDirectory(ServerDirectory directory);

   /**
    * Server directories are keyed by name rather than by id, unlike web adaptors.
    */
   ServerDirectory getServerDirectory(String name);

   ServerDirectory[] getAllServerDirectories();

   /**
    * Returns only the directories of the given ServerDirectoryType, where getAllServerDirectories
    * returns every one.
    */
   ServerDirectory[] getServerDirectoriesByType(ServerDirectoryType type);

   void removeServerDirectory(String name);

   String putTokenConfig(TokenConfig config);

   TokenConfig getTokenConfig();

   String putSecurityConfig(SecurityConfig config);

   SecurityConfig getSecurityConfig();

   String putLanguagesConfig(List<String> languages);

   List<String> getLanguagesConfig();

   String putIndexerInfo(IndexerInfo info);

   IndexerInfo getIndexerInfo();

   String putSystemProperties(SystemProperties properties);

   SystemProperties getSystemProperties();

   String putLogConfig(LogConfig config);

   LogConfig getLogConfig();

   String putLicenseManagerInfo(LicenseManagerInfo info);

   LicenseManagerInfo getLicenseManagerInfo();

   /**
    * Entitlements are grouped per organization id, and each organization holds a list of JSON
    * objects.
    */
   String putOrgEntitlements(String orgId, List<JSONObject> entitlements);

   void removeOrgEntilements(String orgId);

   /**
    * Returns every stored organization id mapped to its entitlement list, which is the same shape
    * that putOrgEntitlements takes for one organization.
    */
   Map<String, List<JSONObject>> getAllOrgEntitlements();

   SSLConfig getSSLConfig();

   String putSSLConfig(SSLConfig config);

   /**
    * The key store is held as raw bytes, apart from the structured SSLConfig object.
    */
   byte[] getKeyStore();

   String putKeyStore(byte[] keyStore);

   String putPortalMachine(PortalMachine machine);

   PortalMachine getPortalMachine(String machineName);

   /**
    * Declares the concrete ArrayList type, where other bulk getters return arrays.
    */
   ArrayList<PortalMachine> getAllPortalMachines();

   void removePortalMachine(String machineName);

   String putSiteConfig(SiteConfig config);

   SiteConfig getSiteConfig();

   String putBackupRestoreInfo(BackupRestoreInfo info);

   BackupRestoreInfo getBackupRestoreInfo();

   /**
    * The content store configuration is passed as a plain String rather than as a typed object.
    */
   String putContentStoreConfig(String config);

   String getContentStoreConfig();

   String putIndexConfig(IndexerConfig config);

   IndexerConfig getIndexConfig();

   String putLivingAtlasCredential(LivingAtlasAccessCredential credential);

   /**
    * Credentials are looked up and removed by their Type rather than by an id.
    */
   LivingAtlasAccessCredential getLivingAtlasCredential(LivingAtlasAccessCredential.Type type);

   void removeLivingAtlasCredential(LivingAtlasAccessCredential.Type type);

}
