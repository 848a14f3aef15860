/*
 * Contract that supplies key bytes for signing licences and for verifying entitlements per app.
 */
package com.esri.gw;

public interface GWLicenseManager {

    byte[] getPrivateKeyForSigningLicenses();

    byte[] getPublicKeyForEntitlementsSignatureVerification(String appId);
}
