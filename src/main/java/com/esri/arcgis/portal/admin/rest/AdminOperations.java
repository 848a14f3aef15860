/*
 * Holds the operation names that admin resources use as string constants, grouped by resource
 * area. Many values repeat across groups, such as "update", "register", "edit", "unregister" and
 * "refreshMembership", so a value alone does not say which area an operation belongs to. Callers
 * must match it within the resource that handles it. The LOCAL_ constants mostly carry longer,
 * distinct values for the same actions. All fields are compile-time constants, so Java inlines
 * them into the classes that use them, and a changed value takes effect there only after those
 * classes are recompiled.
 */
package com.esri.arcgis.portal.admin.rest;

public class AdminOperations {

  //System    
  public static final String CREATE_NEW_SITE = "createNewSite";
  public static final String JOIN_SITE = "joinSite";

  //System/WebServerAdaptors
  public static final String REGISTER_WEB_ADAPTOR = "register";
  public static final String EDIT_WEB_ADAPTOR = "edit";
  public static final String UNREGISTER_WEB_ADAPTOR = "unregister";

  /**
   * "update" is also the value of the token, security, indexer, language, system property and log
   * configuration constants.
   */
  public static final String UPDATE_WEB_ADAPTOR_CONFIG = "update";

  //System/ServerDirectories
  public static final String REGISTER_SERVER_DIR = "register";
  public static final String EDIT_SERVER_DIR = "edit";
  public static final String UNREGISTER_SERVER_DIR = "unregister";

  //System/Security/Token Service
  public static final String UPDATE_TOKEN_CONFIG = "update";
  public static final String UPDATE_DATABASE_ADMIN_ACCOUNT = "updateAdminAccount";

  //System/Search
  public static final String REINDEX = "reindex";

  //Users
  public static final String UPDATE_IDENTITY_STORE = "updateIdentityStore";
  public static final String TEST_IDENTITY_STORE = "testIdentityStore";
  public static final String CREATE_USER = "createUser";
  public static final String CREATE_USERS = "createUsers";
  public static final String CREATE_USERS_FROM_FILE = "createUsersFromFile";

  //Settings
  public static final String UPDATE_SECURITY_CONFIG = "update";
  public static final String UPDATE_INDEXER_CONFIG = "update";
  public static final String UPDATE_LANGUAGES = "update";

  //Search

  public static final String SEARCH_ENTERPRISE_GROUPS = "searchEnterpriseGroups";
  public static final String SEARCH_ENTERPRISE_USERS = "searchEnterpriseUsers";

  //Groups
  public static final String REFRESH_USER_MEMBERSHIP = "refreshMembership";
  public static final String REFRESH_GROUP_MEMBERSHIP = "refreshMembership";

  //System Properties
  public static final String UPDATE_SYSTEM_PROPS = "update";

  //Log manager
  public static final String UPDATE_LOG_CONFIG = "update";

  //Custom user store config
  public static final String GET_USERS_WITHIN_ENT_GROUP = "getUsersWithinEnterpriseGroup";
  public static final String GET_ENT_GROUPS_FOR_USER = "getEnterpriseGroupsForUser";

  //oAuth

  public static final String OAUTH_APP_CHANGE_APP_ID = "changeAppID";
  public static final String OAUTH_APP_GET_APPINFO = "getAppInfo";
  public static final String OAUTH_APP_UPDATE_APPINFO = "updateAppInfo";

  //Licenses
  public static final String IMPORT_ENTITLEMENTS = "importEntitlements";
  public static final String UPDATE_LICENSE_MANAGER = "updateLicenseManager";
  public static final String GET_ENTITLEMENTS = "getEntitlements";
  public static final String REMOVE_ALL_ENTITLEMENTS = "removeAllEntitlements";
  public static final String RELEASE_LICENSE = "releaseLicense";

  //Enterprise Users
  public static final String UPDATE_ENTERPRISE_USER = "updateEnterpriseUser";
  public static final String GET_ENTERPRISE_USER = "getEnterpriseUser";

  public static final String REBUILD_ITEM_DEPENDENCIES = "rebuildItemDependencies";
  public static final String STOP_REBUILD_ITEM_DEPENDENCIES = "stopRebuildItemDependencies";

  //For local Operations:::

  public static final String LOCAL_REGISTER_WEB_ADAPTOR = "registerWebAdaptor";
  public static final String LOCAL_EDIT_WEB_ADAPTOR = "editWebAdaptor";
  public static final String LOCAL_UNREGISTER_WEB_ADAPTOR = "unregisterWebAdaptor";

  public static final String LOCAL_EDIT_SERVER_DIR = "editDirectory";

  public static final String LOCAL_UPDATE_TOKEN_CONFIG = "updateTokenConfig";
  /**
   * Its value differs from UPDATE_DATABASE_ADMIN_ACCOUNT, which is "updateAdminAccount".
   */
  public static final String LOCAL_UPDATE_DATABASE_ADMIN_ACCOUNT = "updateDataBaseAdminAccount";

  /**
   * Same value as UPDATE_IDENTITY_STORE, and LOCAL_UPDATE_LICENSE_MANAGER below likewise matches
   * UPDATE_LICENSE_MANAGER.
   */
  public static final String LOCAL_UPDATE_IDENTITY_STORE = "updateIdentityStore";
  public static final String LOCAL_UPDATE_SECURITY_CONFIG = "updateSecurityConfig";
  public static final String LOCAL_UPDATE_INDEXER_CONFIG = "updateIndexConfig";

  public static final String LOCAL_UPDATE_SYSTEM_PROPS = "updateSystemProperties";

  public static final String LOCAL_UPDATE_LICENSE_MANAGER = "updateLicenseManager";

  public static final String LOCAL_UPDATE_WEBSERVER_CERT = "updateWebServerCertificateConfig";

  public static final String LOCAL_LOG_QUERY = "logQuery";
  public static final String LOCAL_LOG_CLEAN = "logClean";
  public static final String LOCAL_LOG_EDIT = "logEdit";

  /**
   * Operations for high-availability plugin and configuration handling, plus site restore.
   */
  public static final String RESUME_HA_PLUGIN = "resumeHAPlugin";
  public static final String STOP_HA_PLUGIN = "stopHAPlugin";
  public static final String DELETE_HA_CONF = "deleteHA";
  public static final String RESTORE_PORTAL_SITE = "restore";
  public static final String ROLLBACK_HA_CONF = "rollbackHA";
  
  public static final String RESTART = "restart";
  public static final String SITE_KEY = "siteKey";
  public static final String START_INDEXER = "startIndexer";
  public static final String STOP_INDEXER = "stopIndexer";
}
