package com.esri.gw;

/**
 * Licence keys of the portal. The site's licence information (its licensed apps and
 * their licence types) carries no key material, so no key is given and whoever needs
 * one refuses.
 */
public class PortalLicenseManager implements GWLicenseManager {

    /**
     * Starts at 0. PortalEnvironment branches on whether it is non-zero.
     */
    public static int k;

    public byte[] getPrivateKeyForSigningLicenses() {
        return null;
    }

    public byte[] getPublicKeyForEntitlementsSignatureVerification(String appId) {
        return null;
    }
}
