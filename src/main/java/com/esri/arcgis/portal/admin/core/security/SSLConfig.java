/*
 * Immutable holder of the key store password, the key alias, and the comma-separated protocols and
 * cipher suites, with a JSON round trip.
 */
package com.esri.arcgis.portal.admin.core.security;

import org.json.JSONObject;

/**
 * The portal key store's password and the certificate, protocols and cipher suites the HTTPS port serves.
 */
public class SSLConfig {

    private final String keyStorePassword;
    private final String keyAlias;
    private final String sslProtocols;
    private final String cipherSuites;

    public SSLConfig(String keyStorePassword, String keyAlias, String sslProtocols, String cipherSuites) {
        this.keyStorePassword = keyStorePassword;
        this.keyAlias = keyAlias;
        this.sslProtocols = sslProtocols;
        this.cipherSuites = cipherSuites;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getSslProtocols() {
        return sslProtocols;
    }

    public String getCipherSuites() {
        return cipherSuites;
    }

    public JSONObject toJSON() {
        // org.json's put drops a key whose value is null, so a null field here is missing from the
        // JSON.
        return new JSONObject().put("keyStorePassword", keyStorePassword).put("keyAlias", keyAlias)
                .put("sslProtocols", sslProtocols).put("cipherSuites", cipherSuites);
    }

    public static SSLConfig fromJSONString(String json) {
        JSONObject object = new JSONObject(json);
        // getString throws JSONException when any of the four keys is missing, so every field is
        // required, and a config written with a null field cannot be read back.
        return new SSLConfig(object.getString("keyStorePassword"), object.getString("keyAlias"),
                object.getString("sslProtocols"), object.getString("cipherSuites"));
    }
}
