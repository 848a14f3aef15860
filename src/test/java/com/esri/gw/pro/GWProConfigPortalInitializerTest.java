/*
 * Checks that GWProConfigPortalInitializer throws instead of returning a signer or verifier when
 * it has no licence keys.
 */
package com.esri.gw.pro;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.gw.PortalLicenseManager;
import org.junit.jupiter.api.Test;

class GWProConfigPortalInitializerTest {

    @Test
    void refusesWithoutLicenceKeys() {
        GWProConfigPortalInitializer initializer = new GWProConfigPortalInitializer();
        assertThrows(RuntimeException.class, initializer::getProAppSigner);
        // A default PortalLicenseManager supplies no keys, so the calls still throw.
        initializer.setLicenseManager(new PortalLicenseManager());
        assertThrows(RuntimeException.class, initializer::getProAppSigner);
        assertThrows(RuntimeException.class, () -> initializer.getCustomerServiceSignatureVerifier("arcgisPro"));
    }
}
