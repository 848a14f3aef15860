/*
 * Calls the local lifecycle operations by GET and checks their effects on the config store, on
 * files under the portal home, on an open port and on the certificate the server presents. local
 * returns only the reply's status. restore, rollbackHA, deleteHA and the certificate change
 * restart the server, so those tests call awaitRestart before the next test uses the shared
 * server; the indexer test has no restart.
 */
package com.esri.arcgis.portal.admin.rest.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.arcgis.portal.PortalServer;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStore;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SiteLifecycleTest {

    @BeforeAll
    static void start() throws Exception {
        PortalServer.start();
    }

    private static String local(String operation) throws IOException {
        return new JSONObject(PortalServer.get("/arcgis/portaladmin/local/" + operation + "?f=json")).getString("status");
    }

    private static ConfigStore store() {
        return ConfigStoreFactory.getConfigStore();
    }

    @Test
    void restoreLeavesThisMachineAlone() throws Exception {
        // A second machine is added first so the test can show that restore drops it and keeps
        // only this host's fully qualified name.
        store().putPortalMachine(new PortalMachine("other.example.com"));

        assertEquals("success", local("restore"));
        assertEquals(1, store().getAllPortalMachines().size());
        // The store is checked before the restart is awaited, and the wait comes last so the next
        // test finds the server back up.
        assertEquals(IPUtil.getFQLocalHost(), store().getAllPortalMachines().get(0).getMachineName());
        PortalServer.awaitRestart();
    }

    @Test
    void rollbackHARemovesTheHAFiles() throws Exception {
        File config = new File(PathFinder.getPortalHomeDir() + "content" + File.separator + "config");
        config.mkdirs();
        File haConfig = new File(config, "portal-ha-config.properties");
        File nodes = new File(config, "nodes.properties");
        // createNewFile returns false when the file already exists, and && stops there, so
        // nodes.properties is not created if the HA config file was already present.
        assertTrue(haConfig.createNewFile() && nodes.createNewFile());

        assertEquals("success", local("rollbackHA"));
        assertFalse(haConfig.exists() || nodes.exists());
        PortalServer.awaitRestart();
    }

    @Test
    void deleteHAGivesANewEmptySiteAfterTheRestart() throws Exception {
        // The site key is read before deleteHA so it can be compared with the key of the new site
        // created by the restart.
        String siteKey = SiteManager.getInstance().getSiteKey();
        store().putPortalMachine(new PortalMachine("other.example.com"));

        assertEquals("success", local("deleteHA"));
        PortalServer.awaitRestart();
        assertNotEquals(siteKey, SiteManager.getInstance().getSiteKey());
        // The other machine added above is gone, leaving only one machine.
        assertEquals(1, store().getAllPortalMachines().size());
    }

    @Test
    void theIndexerListensOnItsPortWhileStarted() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // indexer can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        store().putIndexerInfo(new IndexerInfo("{\"port\":" + port + "}"));

        assertEquals("success", local("startIndexer"));
        // A plain connect succeeds only while something listens on the port; after stopIndexer the
        // Socket constructor throws a connection error, which is an IOException.
        new Socket("localhost", port).close();
        assertEquals("success", local("stopIndexer"));
        assertThrows(IOException.class, () -> new Socket("localhost", port).close());
    }

    @Test
    void theSelectedCertificateIsServedAfterTheRestart() throws Exception {
        String password = store().getSSLConfig().getKeyStorePassword();
        // keytool adds an RSA key pair with alias second and subject CN=second to the portal's
        // PKCS12 keystore, using the store's password for both the store and the key.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "second", "-keyalg", "RSA", "-dname", "CN=second", "-storetype", "PKCS12", "-keystore",
                PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE,
                "-storepass", password, "-keypass", password).inheritIO().start();
        // A non-zero exit would mean the alias was not added, so the steps below could not pass.
        assertEquals(0, keytool.waitFor());
        String path = "/arcgis/portaladmin/local/updateWebServerCertificateConfig?f=json";

        // An alias not in the keystore and an empty alias are both refused; the check only looks
        // for the word success in the raw reply.
        assertFalse(PortalServer.post(path, Map.of("keyAlias", "none")).contains("success"));
        assertFalse(PortalServer.post(path, Map.of("keyAlias", "")).contains("success"));
        assertTrue(PortalServer.post(path, Map.of("keyAlias", "second")).contains("success"));
        PortalServer.awaitRestart();
        // getName gives the subject in RFC 2253 form, so CN=second shows the newly added key is
        // the one served on 7443.
        assertEquals("CN=second", servedSubject());
    }

    private static String servedSubject() throws Exception {
        // The socket factory trusts any certificate, so the handshake succeeds even though the new
        // certificate is self-signed.
        SSLSocketFactory factory = PortalServer.trustingAnyCertificate().getSocketFactory();
        try (SSLSocket socket = (SSLSocket) factory.createSocket("localhost", 7443)) {
            socket.startHandshake();
            return ((X509Certificate) socket.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
        }
    }
}
