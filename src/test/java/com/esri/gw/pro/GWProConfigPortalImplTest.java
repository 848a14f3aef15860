package com.esri.gw.pro;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class GWProConfigPortalImplTest {

    @Test
    void picksTheVerifierByLicenceType() throws Exception {
        PortalServer.start();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        byte[] publicKey = keys.getPublic().getEncoded();
        GWSignatureVerifier authorization = new GWSignatureVerifier("RSA", "SHA256withRSA", publicKey);
        GWSignatureVerifier entitlement = new GWSignatureVerifier("RSA", "SHA256withRSA", publicKey);
        GWSigner signer = new GWSigner("RSA", "SHA256withRSA", keys.getPrivate().getEncoded());
        GWProConfigPortalImpl config = new GWProConfigPortalImpl(authorization, entitlement, signer);

        ConfigStore store = ConfigStoreFactory.getConfigStore();
        Path licenseManager = Path.of(System.getProperty("arcgis.portal.home"), "configstore", "licensemanagerinfo.json");
        String saved = Files.exists(licenseManager) ? Files.readString(licenseManager) : null;
        store.putOrgEntitlements("gwOrg", List.of(new JSONObject().put("appId", "gwApp")));
        try {
            Files.deleteIfExists(licenseManager);
            assertSame(entitlement, config.getOrgEntitlementsSignatureVerifier("gwApp"));
            store.putLicenseManagerInfo(LicenseManagerInfo.fromJSONString("{\"hostname\":\"lm.example.com\"}"));
            assertSame(authorization, config.getOrgEntitlementsSignatureVerifier("gwApp"));
            byte[] data = "entitlements".getBytes();
            assertTrue(config.getOrgEntitlementsSignatureVerifier("gwApp")
                    .verify(data, config.getUserEntitlementsSigner().sign(data)));
        } finally {
            store.removeOrgEntilements("gwOrg");
            if (saved != null) {
                Files.writeString(licenseManager, saved);
            }
        }
    }
}
