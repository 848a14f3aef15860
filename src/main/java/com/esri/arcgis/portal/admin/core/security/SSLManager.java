/*
 * Manages the portal's PKCS12 key store file and the SSLConfig in the config store that describes
 * it. createKeyStore makes the file with keytool and records its password and the default
 * settings. The other methods open that file with the stored password, so createKeyStore must have
 * run first. updateWebServerCertificateConfigLocal checks a requested alias against the key store,
 * and protocols and cipher suites against what the JVM supports, before saving a new SSLConfig.
 */
package com.esri.arcgis.portal.admin.core.security;

import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * The portal key store and the certificate, protocols and cipher suites the HTTPS port serves.
 */
public class SSLManager {

    public static final String DEFAULT_KS_FILE = "portal.p12";
    static final String DEFAULT_KEY_ALIAS = "portal";
    static final String DEFAULT_SSL_PROTOCOLS = "TLSv1.2,TLSv1.3";
    /**
     * Used only by createKeyStore; an update that leaves a value blank keeps the stored value, not
     * these.
     */
    static final String DEFAULT_CIPHER_SUITES = "TLS_AES_128_GCM_SHA256,TLS_AES_256_GCM_SHA384,"
            + "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384";

    private static File getKeyStoreFile() {
        return new File(PathFinder.getSSLDir(), DEFAULT_KS_FILE);
    }

    /**
     * Makes a new key store holding a self-signed certificate for the host, and the SSL config that serves it.
     */
    public void createKeyStore(ConfigStore store, String hostname, String password) throws Exception {
        File file = getKeyStoreFile();
        file.getParentFile().mkdirs();
        // An existing file is removed so keytool starts a new store instead of failing on an alias
        // that is already there.
        Files.deleteIfExists(file.toPath());
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", DEFAULT_KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + hostname, "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass:env", "KS_PASSWORD", "-keypass:env", "KS_PASSWORD");
        // With -storepass:env and -keypass:env, keytool reads the password from this variable,
        // which keeps it off the command line; the store and the key share it.
        keytool.environment().put("KS_PASSWORD", password);
        Process process = keytool.redirectErrorStream(true).start();
        // Error output is merged in and read to the end before waitFor, so the process cannot
        // stall on a full pipe, and its messages reach the exception.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new SiteCreationException("keytool could not create the portal key store: " + output);
        }
        // Reached only when keytool exits with 0, so the stored config is written only after the
        // key store was made.
        store.putSSLConfig(new SSLConfig(password, DEFAULT_KEY_ALIAS, DEFAULT_SSL_PROTOCOLS, DEFAULT_CIPHER_SUITES));
    }

    private static KeyStore loadKeyStore(SSLConfig config) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(getKeyStoreFile())) {
            // The stored key store password opens the file; a missing file or a wrong password
            // throws here.
            keyStore.load(in, config.getKeyStorePassword().toCharArray());
        }
        return keyStore;
    }

    /**
     * @return the aliases in the portal key store
     */
    public List<String> listCertificates() throws Exception {
        return Collections.list(loadKeyStore(ConfigStoreFactory.getConfigStore().getSSLConfig()).aliases());
    }

    /**
     * Selects the certificate ("keyAlias"), protocols ("sslProtocols") and cipher suites ("cipherSuites") that the
     * HTTPS port serves from its next start. Protocols or cipher suites left empty stay as they are.
     */
    public void updateWebServerCertificateConfigLocal(Map<String, String> config) throws Exception {
        ConfigStore store = ConfigStoreFactory.getConfigStore();
        SSLConfig current = store.getSSLConfig();
        KeyStore keyStore = loadKeyStore(current);
        String keyAlias = config.get("keyAlias");
        String alias = null;
        for (String name : Collections.list(keyStore.aliases())) {
            // Matching ignores case, and the stored alias takes the key store's own spelling. If
            // several aliases match, the last one listed wins; a null keyAlias matches none.
            if (name.equalsIgnoreCase(keyAlias)) {
                alias = name;
            }
        }
        // Entries with no private key are refused because the HTTPS port needs the key as well as
        // the certificate.
        if (alias == null || !keyStore.isKeyEntry(alias)) {
            throw new PortalException("The portal key store holds no certificate with a private key named '"
                    + keyAlias + "'.");
        }
        // These are what the JVM's default SSLContext can support, not what it enables by default.
        SSLParameters supported = SSLContext.getDefault().getSupportedSSLParameters();
        String protocols = checked(config.get("sslProtocols"), current.getSslProtocols(), supported.getProtocols());
        String ciphers = checked(config.get("cipherSuites"), current.getCipherSuites(), supported.getCipherSuites());
        store.putSSLConfig(new SSLConfig(current.getKeyStorePassword(), alias, protocols, ciphers));
    }

    /**
     * Returns current for null or blank input. Otherwise each comma-separated name, trimmed, must
     * be supported, and the text is kept as given: "TLSv1.2, TLSv1.3" passes and is stored with
     * its space.
     */
    private static String checked(String value, String current, String[] supported) {
        if (value == null || value.trim().isEmpty()) {
            return current;
        }
        for (String name : value.split(",")) {
            if (!Arrays.asList(supported).contains(name.trim())) {
                throw new PortalException("'" + name.trim() + "' is not supported.");
            }
        }
        return value;
    }
}
