package com.esri.arcgis.discovery.admin.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Attribute;
import java.util.List;
import org.junit.jupiter.api.Test;

class DCUtilTest {
    @Test
    void getDCLdapURLReadsDefaultNamingContext() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", "dc=example,dc=com")));
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(config);
        ds.startListening();
        try {
            String host = "localhost:" + ds.getListenPort();
            assertEquals("ldap://" + host + "/dc=example,dc=com", DCUtil.getDCLdapURL(host));
        } finally {
            // This runs in finally so the server stops even when the assertion fails; true also
            // closes open client connections.
            ds.shutDown(true);
        }
    }
}
