/*
 * Takes every request to the sharing context, wraps it in a GWRequest and hands it to one shared
 * PortalCacheManager. That manager is built once, under the class lock. A single GWTrustManager is
 * given both to the manager and to its PortalEnvironment, and the manager also gets new account,
 * info, content, security handler, identity store and cache objects.
 */
package com.esri.gw;

import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.PortalDistributedHashImpl;
import com.esri.gw.content.GWContent;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The sharing endpoint: every request goes to the gateway's cache manager, which
 * re-reads the site's settings or clears the distributed cache.
 */
public class SharingServlet extends HttpServlet {

    /**
     * Package-private, so the other classes in this package can reach the same cache name.
     */
    static final String CACHE_NAME = "sharing";

    /**
     * The field is static, so every servlet instance shares one manager, including instances made
     * after a server restart in the same JVM.
     */
    private static PortalCacheManager cacheManager;

    public SharingServlet() {
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        // service is overridden instead of doGet or doPost, so every HTTP method takes this path.
        cacheManager().clearCache(req, res, new GWRequest(req));
    }

    /**
     * The cache manager, made on first use; its cache starts Hazelcast with the site's
     * machines as members.
     */
    static synchronized PortalCacheManager cacheManager() {
        // The field is assigned only after the manager is fully wired. If building it fails, the
        // field stays null and the next call tries again.
        if (cacheManager == null) {
            GWTrustManager trustManager = new GWTrustManager();
            PortalEnvironment environment = new PortalEnvironment();
            environment.setTrustManager(trustManager);
            PortalCacheManager manager = new PortalCacheManager();
            manager.setEnvironment(environment);
            manager.setTrustManager(trustManager);
            manager.setGwInfo(new GWInfo());
            manager.setAccounts(new GWAccounts());
            manager.setContent(new GWContent());
            manager.setSecurityRequestHandler(new GWSecurityRequestHandlerPortalImpl());
            manager.setIdentityStoreProvider(new GWIdentityStoreProviderImpl());
            manager.setCache(new PortalDistributedHashImpl(CACHE_NAME));
            cacheManager = manager;
        }
        return cacheManager;
    }
}
