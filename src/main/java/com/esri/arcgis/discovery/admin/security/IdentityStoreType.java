package com.esri.arcgis.discovery.admin.security;

/**
 * Where the users or the groups of the portal are kept: in the portal itself or in an LDAP directory.
 */
public enum IdentityStoreType {
    /**
     * Names are stored in JSON and read back with valueOf, so renaming a constant makes stored
     * configurations unreadable.
     */
    BUILTIN,
    LDAP
}
