/*
 * Runs an embedded Tomcat in an endless loop. Each pass sets up the site, builds a server with an
 * HTTP connector, an HTTPS connector from the stored SSL settings and two contexts, then blocks on
 * a shared semaphore. stopServerAynchronously releases a permit from a daemon thread after a
 * delay, which lets main stop and destroy that server and begin the next pass.
 */
package com.esri.arcgis.portal.util;

import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.rest.filters.AdminFilter;
import com.esri.arcgis.portal.admin.rest.local.LocalResource;
import com.esri.arcgis.portal.admin.rest.security.SecurityConfigResource;
import com.esri.arcgis.portal.admin.rest.system.ServerDirectoriesResource;
import com.esri.arcgis.portal.admin.rest.system.WebAdaptorsResource;
import com.esri.gw.PortalEnvironment;
import com.esri.gw.SharingServlet;

import java.io.File;
import java.util.concurrent.Semaphore;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the portal's web server: the admin API under /arcgis/portaladmin and the sharing API under
 * /arcgis/sharing, over HTTP and HTTPS. A stop asked for through {@link #stopServerAynchronously(long)}
 * is followed by a new start, which is how the operations that need a restart take effect.
 */
public class TomcatController {

    /**
     * The semaphore starts with no permits, so main blocks until a stop is requested. Permits
     * accumulate, so extra requests end later passes right after they start.
     */
    private static final Semaphore STOP_REQUESTS = new Semaphore(0);

    public void stopServerAynchronously(final long millis) {
        // The delay runs on its own thread, so the caller returns at once and the stop comes only
        // after millis milliseconds.
        Thread stopper = new Thread(() -> {
            try {
                Thread.sleep(millis);
                STOP_REQUESTS.release();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag ends the thread without releasing a permit, so an
                // interrupted request never stops the server.
                Thread.currentThread().interrupt();
            }
        });
        // A daemon thread does not keep the JVM alive while its delay is still running.
        stopper.setDaemon(true);
        stopper.start();
    }

    public static void main(String[] args) throws Exception {
        while (true) {
            // Site setup and the log manager are fetched again on every pass, before the server is
            // built.
            SiteManager.getInstance().createSite();
            // the log settings the site holds take effect with the log manager
            SiteManager.getInstance().getLogManager();
            Tomcat tomcat = start();
            // Blocks here until a permit from stopServerAynchronously is available.
            STOP_REQUESTS.acquire();
            tomcat.stop();
            // destroy follows stop so that the server's resources, its bound connectors included,
            // are released before the next pass builds a new server.
            tomcat.destroy();
        }
    }

    private static Tomcat start() throws Exception {
        PortalEnvironment environment = new PortalEnvironment();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(PathFinder.getPortalHomeDir() + "framework" + File.separator + "tomcat");

        Connector http = new Connector();
        http.setPort(environment.getLocalHTTPPort());
        // setConnector makes the HTTP connector the service's default; the HTTPS connector is
        // added beside it.
        tomcat.setConnector(http);
        tomcat.getService().addConnector(httpsConnector(environment));

        Context admin = tomcat.addContext("/arcgis/portaladmin", null);
        FilterDef filterDef = new FilterDef();
        filterDef.setFilterName("AdminFilter");
        filterDef.setFilter(new AdminFilter());
        admin.addFilterDef(filterDef);
        FilterMap filterMap = new FilterMap();
        filterMap.setFilterName("AdminFilter");
        filterMap.addURLPattern("/*");
        admin.addFilterMap(filterMap);
        ResourceConfig resources = new ResourceConfig(LocalResource.class, SecurityConfigResource.class,
                ServerDirectoriesResource.class, WebAdaptorsResource.class);
        // Load-on-startup 1 makes Jersey set up its resources when the context starts rather than
        // on the first request.
        Tomcat.addServlet(admin, "admin", new ServletContainer(resources)).setLoadOnStartup(1);
        admin.addServletMappingDecoded("/*", "admin");

        Context sharing = tomcat.addContext("/arcgis/sharing", null);
        Tomcat.addServlet(sharing, "sharing", new SharingServlet());
        sharing.addServletMappingDecoded("/*", "sharing");

        tomcat.start();
        return tomcat;
    }

    private static Connector httpsConnector(PortalEnvironment environment) {
        // The keystore password, key alias, protocols and ciphers come from the config store's SSL
        // settings, while the keystore path and port come from the environment.
        SSLConfig config = ConfigStoreFactory.getConfigStore().getSSLConfig();
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate =
                new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(environment.getKeyStorePath());
        certificate.setCertificateKeystoreType("PKCS12");
        certificate.setCertificateKeystorePassword(config.getKeyStorePassword());
        certificate.setCertificateKeyAlias(config.getKeyAlias());
        sslHostConfig.addCertificate(certificate);
        if (config.getSslProtocols() != null && !config.getSslProtocols().isEmpty()) {
            // The stored list is comma-separated, but Tomcat joins protocols with "+", so
            // "TLSv1.2,TLSv1.3" becomes "TLSv1.2+TLSv1.3". An empty or missing value leaves
            // Tomcat's defaults in place.
            sslHostConfig.setProtocols(config.getSslProtocols().replace(",", "+"));
        }
        if (config.getCipherSuites() != null && !config.getCipherSuites().isEmpty()) {
            // Ciphers are passed on as stored. When they are empty or missing, Tomcat's default
            // ciphers apply.
            sslHostConfig.setCiphers(config.getCipherSuites());
        }

        Connector https = new Connector();
        https.setPort(environment.getLocalHTTPSPort());
        https.setSecure(true);
        https.setScheme("https");
        // SSLEnabled is what turns on TLS. setSecure and setScheme only tell applications that the
        // request came over HTTPS.
        https.setProperty("SSLEnabled", "true");
        https.addSslHostConfig(sslHostConfig);
        return https;
    }
}
