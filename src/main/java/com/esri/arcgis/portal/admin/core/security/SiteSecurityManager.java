package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.json.JSONObject;

/**
 * Reads and changes the security configuration of the site: its settings, its user and group stores and its
 * token configuration, all kept in the config store.
 */
public class SiteSecurityManager {

    private static final String USER = "user";
    private static final String PASSWORD = "userPassword";
    private static final String PASSWORD_ENCRYPTED = "isPasswordEncrypted";
    private static final String USERS_URL = "ldapURLForUsers";
    private static final String ROLES_URL = "ldapURLForRoles";

    public SiteSecurityManager() {
    }

    /**
     * @return the stored configuration, or the default one (built-in stores, no settings) when none is stored
     */
    public SecurityConfig getSecurityConfig() {
        SecurityConfig config = ConfigStoreFactory.getConfigStore().getSecurityConfig();
        return config != null ? config : new SecurityConfig(null, null);
    }

    public void updateSecurityConfig(SecurityConfig config) {
        updateSecurityConfigLocal(config);
    }

    public void updateSecurityConfigLocal(SecurityConfig config) {
        ConfigStoreFactory.getConfigStore().putSecurityConfig(config);
    }

    /**
     * Checks that the JSON is a store configuration: a known type and, for LDAP, an ldap:// or ldaps:// URL.
     * No configuration at all stands for the built-in store.
     */
    public void validateIdentityConfig(String json) {
        // Null or empty text is taken as the built-in store and is not parsed.
        if (json == null || json.isEmpty()) {
            return;
        }
        IdentityStoreConfig config = IdentityStoreConfig.fromJSONString(json);
        if (config.getType() == IdentityStoreType.LDAP && !ldapURL(config).matches("(?i)ldaps?://.+")) {
            throw new PortalException("The LDAP identity store needs an ldap:// or ldaps:// URL in '" + USERS_URL
                    + "' or '" + ROLES_URL + "'.");
        }
    }

    public void updateIdentityStore(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig)
            throws UnsupportedEncodingException {
        updateIdentityStoreLocal(userConfig, groupConfig);
    }

    /**
     * Stores the user and group stores with the site's other settings; their passwords are kept encrypted.
     */
    public void updateIdentityStoreLocal(IdentityStoreConfig userConfig, IdentityStoreConfig groupConfig)
            throws UnsupportedEncodingException {
        // The given configs are changed in place, so callers see the encrypted password
        // afterwards.
        encryptPassword(userConfig);
        encryptPassword(groupConfig);
        SecurityConfig config = new SecurityConfig(userConfig, groupConfig);
        // The other settings are carried over from the stored config, so replacing the stores does
        // not drop them.
        config.setProperties(getSecurityConfig().getProperties());
        updateSecurityConfigLocal(config);
    }

    /**
     * Connects to each LDAP store given and binds with its account; fails with the server's reason when it
     * refuses. A built-in store needs no test.
     */
    public void testIdentityStore(IdentityStoreConfig groupConfig, IdentityStoreConfig userConfig) {
        for (IdentityStoreConfig config : new IdentityStoreConfig[] {userConfig, groupConfig}) {
            // Null and non-LDAP stores are skipped, so with no LDAP store nothing is contacted.
            if (config == null || config.getType() != IdentityStoreType.LDAP) {
                continue;
            }
            JSONObject props = config.getProperties();
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, ldapURL(config));
            // Connecting gives up after 10000 ms.
            env.put("com.sun.jndi.ldap.connect.timeout", "10000");
            // Without a user, no principal or credentials are sent.
            if (props.has(USER)) {
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                env.put(Context.SECURITY_PRINCIPAL, props.getString(USER));
                String password = props.optString(PASSWORD);
                env.put(Context.SECURITY_CREDENTIALS,
                        props.optBoolean(PASSWORD_ENCRYPTED) ? new Cryptographer().decrypt(password) : password);
            }
            try {
                // Creating the context does the connect and bind. It is closed at once because
                // only the outcome matters.
                new InitialDirContext(env).close();
            } catch (NamingException e) {
                throw new PortalException("Unable to connect to the LDAP identity store at '" + ldapURL(config) + "': "
                        + e.getMessage());
            }
        }
    }

    public void updateTokenConfigurationLocal(TokenConfig config) {
        ConfigStoreFactory.getConfigStore().putTokenConfig(config);
    }

    private static String ldapURL(IdentityStoreConfig config) {
        JSONObject props = config.getProperties();
        // ldapURLForUsers is preferred, with ldapURLForRoles as the fallback. The result is empty
        // when neither is set.
        return props.optString(USERS_URL, props.optString(ROLES_URL));
    }

    private static void encryptPassword(IdentityStoreConfig config) throws UnsupportedEncodingException {
        if (config == null) {
            return;
        }
        JSONObject props = config.getProperties();
        // A password already marked encrypted is not encrypted again, so storing the same config
        // twice keeps it decryptable.
        if (props.has(PASSWORD) && !props.optBoolean(PASSWORD_ENCRYPTED)) {
            props.put(PASSWORD, new Cryptographer().encrypt(props.getString(PASSWORD)));
            // Stored as the string "true", which optBoolean reads as true.
            props.put(PASSWORD_ENCRYPTED, "true");
        }
    }
}
