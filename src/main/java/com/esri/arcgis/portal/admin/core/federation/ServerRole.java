package com.esri.arcgis.portal.admin.core.federation;

/**
 * The role of a GIS server federated with the portal.
 */
public enum ServerRole {
    FEDERATED_SERVER,
    FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING,
    HOSTING_SERVER
}
