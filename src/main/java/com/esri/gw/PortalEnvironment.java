package com.esri.gw;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.security.SSLManager;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.PathFinder;
import com.esri.gw.data.GWUserLevel;
import com.esri.gw.data.GWUserRole;
import com.esri.gw.logging.GWLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.HttpUtil;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public class PortalEnvironment implements GWEnvironment
{
    /**
     * Context segment used when a URL has no path; the local-hostname fallback and
     * getPortalHttpsHostname always append it.
     */
    public static final String DEFAULT_CONTEXT_NAME = "arcgis";
    /**
     * Ports used while the site is uninitialized, and the defaults for the system-property port
     * lookups in init.
     */
    private static final int LOCAL_HTTP_PORT = 7080;
    private static final int LOCAL_HTTPS_PORT = 7443;
    private static final String UNUSED_TEXT;
    /**
     * Returned by getExcludedSystemUsers; filled once in the static block.
     */
    private static final String[] EXCLUDED_SYSTEM_USERS;
    /**
     * Table filled by decode in the static block. Methods index it by position, so entries must
     * keep their order.
     */
    private static final String[] STRINGS;
    /**
     * Public ports. 80 and 443 are the scheme defaults, which the configure methods leave out of
     * the host strings.
     */
    private int httpPort = 80;
    private int httpsPort = 443;
    /**
     * Both hold host[:port]/context without a scheme and stay null until init configures them.
     */
    private String portalHostname = null;
    private String portalHttpsHostname = null;
    /**
     * Bare host name taken from whichever URL init chose.
     */
    private String hostname = null;
    protected boolean serviceDirectoryDisabled = false;
    /**
     * Cache for getLocalHostname; once set, system properties are not read again.
     */
    protected String portalLocalHostname = null;
    /**
     * Cache for getGatewayURL; treated as unset while null or empty.
     */
    private String gatewayUrl = null;
    /**
     * The portal's own local ports, overwritten in init when system properties exist.
     */
    private int localHttpPort = LOCAL_HTTP_PORT;
    private int localHttpsPort = LOCAL_HTTPS_PORT;
    private GWTrustManager trustManager = null;
    /**
     * Left null unless the security config names a role or level, or a setter assigns one.
     */
    private GWUserRole defaultRole = null;
    private GWUserLevel defaultLevel = null;
    private String marketplaceHostname = null;

    static {
        UNUSED_TEXT = decode("");
        STRINGS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        EXCLUDED_SYSTEM_USERS = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    // Reverses the XOR masking applied to the embedded string constants.
    private static String decode(final String text) {
        // XOR with a mask that cycles every five characters: index 0 uses 126, 1 uses 35, 2 uses
        // 34, 3 uses 5, 4 uses 121, and index 5 starts over at 126. Running the routine twice
        // returns the input, because XOR with the same mask cancels.
        final char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 126;
                    break;
                case 1:
                    mask = 35;
                    break;
                case 2:
                    mask = 34;
                    break;
                case 3:
                    mask = 5;
                    break;
                default:
                    mask = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }
    
    public PortalEnvironment() {
        if (PortalLicenseManager.k != 0) {
            GWSecurityRequestHandlerPortalImpl.s = !GWSecurityRequestHandlerPortalImpl.s;
        }
    }
    
    @Override
    public void init() {
        try {
            // Installed before any site lookup so that later HttpUtil requests use this instance's
            // trust manager. It is null unless setTrustManager ran before init.
            HttpUtil.setTrustManager(this.trustManager);
            // An uninitialized site has no properties to read, so the host falls back to the local
            // name with ports 7080 and 7443.
            if (!SiteManager.getInstance().isSiteInitialized()) {
                this.configureFromLocalHostname();
                return;
            }
            final SiteSecurityManager securityManager = SiteManager.getInstance().getSiteSecurityManager();
            // Without a security manager, the service-directory flag, role and level keep their
            // current values.
            if (securityManager != null) {
                try {
                    final JSONObject object = securityManager.getSecurityConfig().getProperties();
                    this.serviceDirectoryDisabled = object.optBoolean(PortalEnvironment.STRINGS[7], false);
                    // optString returns the empty default when the key is absent, so role and
                    // level are parsed only when non-empty.
                    final String role = object.optString(PortalEnvironment.STRINGS[8], "");
                    if (role.length() > 0) {
                        this.defaultRole = GWUserRole.fromString(role);
                    }
                    final String level = object.optString(PortalEnvironment.STRINGS[4], "");
                    if (level.length() > 0) {
                        this.defaultLevel = GWUserLevel.fromString(level);
                    }
                }
                catch (Exception e) {
                    // Any lookup or parse failure aborts init as an unchecked exception.
                    throw new RuntimeException(e);
                }
            }
            final SystemManager systemManager = SiteManager.getInstance().getSystemManager();
            final SystemProperties systemProperties = systemManager.getSystemProperties();
            if (systemProperties != null) {
                // The local ports are read even when WebContextURL or an adaptor later decides the
                // public ports.
                this.localHttpPort = systemProperties.optInt(PortalEnvironment.STRINGS[3], LOCAL_HTTP_PORT);
                this.localHttpsPort = systemProperties.optInt(PortalEnvironment.STRINGS[5], LOCAL_HTTPS_PORT);
            }
            if (systemProperties != null && systemProperties.has("WebContextURL")) {
                this.configureFromWebContextUrl(systemProperties.getString("WebContextURL"));
                return;
            }
            // Only the first adaptor is used; an empty array falls back to the local host name.
            final WebAdaptor[] webAdaptors = systemManager.getAllWebAdaptors();
            if (webAdaptors.length > 0) {
                this.configureFromWebAdaptor(webAdaptors[0]);
            }
            else {
                this.configureFromLocalHostname();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public String getLocalHostname() {
        try {
            // The cached value wins. Otherwise the value is read from system properties and
            // cached, and the IPUtil fallback is not cached, so it is recomputed on each call.
            if (this.portalLocalHostname != null) {
                return this.portalLocalHostname;
            }
            final SystemProperties systemProperties = SiteManager.getInstance().getSystemManager().getSystemProperties();
            try {
                if (systemProperties != null && systemProperties.has(PortalEnvironment.STRINGS[1])) {
                    this.portalLocalHostname = systemProperties.getString(PortalEnvironment.STRINGS[0]);
                    return this.portalLocalHostname;
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            return IPUtil.getFQLocalHost();
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String getHostname() {
        return this.hostname;
    }
    
    public String getPortalHostname() {
        return this.portalHostname;
    }
    
    /**
     * Site key read from the site manager on every call.
     */
    public String getId() {
        return SiteManager.getInstance().getSiteKey();
    }
    
    public String getMarketplaceHostname() {
        return this.marketplaceHostname;
    }
    
    public void setMarketplaceHostname(final String marketplaceHostname) {
        this.marketplaceHostname = marketplaceHostname;
    }
    
    public int getLocalHTTPPort() {
        return this.localHttpPort;
    }
    
    public int getLocalHTTPSPort() {
        return this.localHttpsPort;
    }
    
    @Override
    public String getProxyServerBaseUrl() {
        // Built from the http host string plus a fixed table suffix. Before init, portalHostname
        // is null and the result contains the text null.
        return "http://" + this.portalHostname + PortalEnvironment.STRINGS[18];
    }
    
    @Override
    public String getProxyServerBaseHttpsUrl() {
        // Uses the field, not getPortalHttpsHostname, so the configured https port is kept.
        return "https://" + this.portalHttpsHostname + PortalEnvironment.STRINGS[14];
    }
    
    public int getHTTPPort() {
        return this.httpPort;
    }
    
    public int getHTTPSPort() {
        return this.httpsPort;
    }
    
    public String getPortalHttpsHostname() {
        // Rewrites a host string that carries the local http port. For example, host:7080/arcgis
        // contains 7080/, so the text before the first colon becomes host:7443/arcgis. Any other
        // host string is returned unchanged. A null portalHostname makes indexOf throw
        // NullPointerException.
        final String portalHostname = this.getPortalHostname();
        String hostname = portalHostname;
        final String httpPortString = this.getLocalHTTPPort() + "/";
        if (portalHostname.indexOf(httpPortString) != -1) {
            // The default context replaces whatever context the original string had.
            hostname = portalHostname.substring(0, portalHostname.indexOf(":")) + ":" + this.getLocalHTTPSPort() + "/" + DEFAULT_CONTEXT_NAME;
        }
        return hostname;
    }
    
    public void setPortalHostname(final String hostname) {
    }
    
    public void setProxyServerBaseUrl(final String proxyServerBaseUrl) {
    }
    
    public void setProxyServerBaseHttpsUrl(final String proxyServerBaseUrlHttps) {
    }
    
    public boolean isServiceDirectoryDisabled() {
        return this.serviceDirectoryDisabled;
    }
    
    @Override
    public void setServiceDirectoryDisabled(final boolean serviceDirectoryDisabled) {
        this.serviceDirectoryDisabled = serviceDirectoryDisabled;
    }
    
    public String getGatewayURL() {
        try {
            // Only a non-empty cached value skips the lookup, so an empty result is looked up
            // again on the next call.
            if (this.gatewayUrl == null || this.gatewayUrl.isEmpty()) {
                final SiteManager siteManager = SiteManager.getInstance();
                if (!siteManager.isSiteInitialized()) {
                    // Null when the site is uninitialized or has no system properties. Nothing is
                    // cached then, so a later call can succeed.
                    return null;
                }
                final SystemProperties systemProperties = siteManager.getSystemManager().getSystemProperties();
                if (systemProperties == null) {
                    return null;
                }
                this.gatewayUrl = systemProperties.optString("WebContextURL");
                return this.gatewayUrl;
            }
            else {
                return this.gatewayUrl;
            }
        }
        catch (Exception e) {
            // Failures are logged at debug level and reported as null, whereas init rethrows them.
            PortalLogger.debug(e);
            return null;
        }
    }
    
    private void configureFromLocalHostname() {
        try {
            // Uses the fixed local ports, not localHttpPort or localHttpsPort, and always includes
            // the port and the default context, such as host:7080/arcgis and host:7443/arcgis.
            this.hostname = IPUtil.getFQLocalHost();
            this.httpPort = LOCAL_HTTP_PORT;
            this.httpsPort = LOCAL_HTTPS_PORT;
            this.portalHostname = this.hostname + ":" + this.httpPort + "/" + DEFAULT_CONTEXT_NAME;
            this.portalHttpsHostname = this.hostname + ":" + this.httpsPort + "/" + DEFAULT_CONTEXT_NAME;
        }
        catch (Exception e) {
            // Logged as severe, then rethrown unchecked so that init fails.
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_LOCAL_HOSTNAME.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }
    
    private void configureFromWebContextUrl(final String webContextURLString) {
        // The labeled block below picks the public ports from the URL. Each break is taken only
        // when PortalLicenseManager.k is zero.
        final int licenseFlag = PortalLicenseManager.k;
        try {
            // Malformed text throws MalformedURLException, which the outer catch logs and
            // rethrows.
            final URL webContextURL = new URL(webContextURLString);
            Label_0928: {
                // When the flag is zero: https with no explicit port gives 443 and 80, while https
                // with a port sets only httpsPort. http with no port gives 80 and 443, while http
                // with a port sets only httpPort. The other port keeps its prior value.
                if (webContextURL.getProtocol().equalsIgnoreCase("https")) {
                    if (webContextURL.getPort() == -1) {
                        this.httpsPort = 443;
                        this.httpPort = 80;
                        if (licenseFlag == 0) {
                            break Label_0928;
                        }
                    }
                    this.httpsPort = webContextURL.getPort();
                    if (licenseFlag == 0) {
                        break Label_0928;
                    }
                }
                if (webContextURL.getPort() == -1) {
                    this.httpPort = 80;
                    this.httpsPort = 443;
                    if (licenseFlag == 0) {
                        break Label_0928;
                    }
                }
                this.httpPort = webContextURL.getPort();
            }
            this.hostname = webContextURL.getHost();
            String pathInfo = webContextURL.getPath();
            // A URL with no path yields an empty path here, so the default context is used.
            if (pathInfo == null || pathInfo.length() == 0) {
                pathInfo = "/" + DEFAULT_CONTEXT_NAME;
            }
            // The context is the first path segment: /portal/home gives portal, /portal gives
            // portal, and a bare / gives an empty context, producing host/.
            final String pathWithoutSlash = pathInfo.substring(1);
            final int slashIndex = pathWithoutSlash.indexOf('/');
            String context = pathWithoutSlash;
            if (slashIndex > 0) {
                context = pathWithoutSlash.substring(0, slashIndex);
            }
            try {
                this.portalHostname = this.hostname;
                // Default ports are omitted: httpPort 80 gives host/portal, and 8080 gives
                // host:8080/portal.
                if (this.httpPort != 80) {
                    this.portalHostname += ":" + this.httpPort;
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            this.portalHostname = this.portalHostname + "/" + context;
            this.portalHttpsHostname = this.hostname;
            // Same rule for https: 443 is dropped, and 7443 gives host:7443/portal.
            if (this.httpsPort != 443) {
                this.portalHttpsHostname += ":" + this.httpsPort;
            }
            this.portalHttpsHostname = this.portalHttpsHostname + "/" + context;
        }
        catch (Exception e) {
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_WEBCONTEXTURL_PROPERTY.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }
    
    private void configureFromWebAdaptor(final WebAdaptor webAdaptor) {
        final int licenseFlag = PortalLicenseManager.k;
        try {
            final URL webAdaptorURL = new URL(webAdaptor.getURL());
            Label_0979: {
                if (webAdaptorURL.getProtocol().equalsIgnoreCase("https")) {
                    if (webAdaptorURL.getPort() == -1) {
                        this.httpsPort = 443;
                        this.httpPort = 80;
                        if (licenseFlag == 0) {
                            break Label_0979;
                        }
                    }
                    this.httpsPort = webAdaptorURL.getPort();
                    this.httpPort = webAdaptor.getHttpPort();
                    if (licenseFlag == 0) {
                        break Label_0979;
                    }
                }
                if (webAdaptorURL.getPort() == -1) {
                    this.httpPort = 80;
                    this.httpsPort = 443;
                    if (licenseFlag == 0) {
                        break Label_0979;
                    }
                }
                this.httpPort = webAdaptorURL.getPort();
                this.httpsPort = webAdaptor.getHttpsPort();
            }
            this.hostname = webAdaptorURL.getHost();
            String pathInfo = webAdaptorURL.getPath();
            if (pathInfo == null || pathInfo.length() == 0) {
                pathInfo = "/" + DEFAULT_CONTEXT_NAME;
            }
            final String pathWithoutSlash = pathInfo.substring(1);
            final int slashIndex = pathWithoutSlash.indexOf('/');
            String context = pathWithoutSlash;
            if (slashIndex > 0) {
                context = pathWithoutSlash.substring(0, slashIndex);
            }
            try {
                this.portalHostname = this.hostname;
                if (this.httpPort != 80) {
                    this.portalHostname += ":" + this.httpPort;
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            this.portalHostname = this.portalHostname + "/" + context;
            this.portalHttpsHostname = this.hostname;
            if (this.httpsPort != 443) {
                this.portalHttpsHostname += ":" + this.httpsPort;
            }
            this.portalHttpsHostname = this.portalHttpsHostname + "/" + context;
        }
        catch (Exception e) {
            // Logged as severe, then rethrown unchecked so that init fails.
            PortalLogger.log(Level.SEVERE, GWLogCode.FAILED_TO_CONFIGURE_URLS_FROM_REGISTERED_WEB_ADAPTOR.params(e.getLocalizedMessage()));
            throw new RuntimeException(e);
        }
    }
    
    public String getSystemProperty(final String propName) {
        try {
            final SiteManager siteManager = SiteManager.getInstance();
            // Null for an uninitialized site, missing system properties or any lookup exception;
            // each call reads the properties afresh.
            if (!siteManager.isSiteInitialized()) {
                return null;
            }
            final SystemProperties systemProperties = siteManager.getSystemManager().getSystemProperties();
            if (systemProperties == null) {
                return null;
            }
            return systemProperties.optString(propName);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public String getVersion() {
        // Read from the admin properties on each call, keyed by a table entry.
        return AdminProperties.get(PortalEnvironment.STRINGS[9]);
    }
    
    public String getKeyStorePath() {
        // Lives in the portal's SSL directory under the default keystore file name.
        return PathFinder.getSSLDir() + File.separator + SSLManager.DEFAULT_KS_FILE;
    }
    
    public String getKeyStorePassword() {
        return PortalEnvironment.STRINGS[23];
    }
    
    public String getSAMLCertAlias() {
        return PortalEnvironment.STRINGS[21];
    }
    
    public GWTrustManager getTrustManager() {
        return this.trustManager;
    }
    
    public void setTrustManager(final GWTrustManager trustManager) {
        this.trustManager = trustManager;
    }
    
    public GWUserRole getDefaultRole() {
        return this.defaultRole;
    }
    
    public void setDefaultRole(final GWUserRole defaultRole) {
        this.defaultRole = defaultRole;
    }
    
    public GWUserLevel getDefaultLevel() {
        return this.defaultLevel;
    }
    
    public void setDefaultLevel(final GWUserLevel defaultLevel) {
        this.defaultLevel = defaultLevel;
    }
    
    public String getDefaultAccountId() {
        return PortalEnvironment.STRINGS[20];
    }
    
    public List<String> getExcludedSystemUsers() {
        // Arrays.asList gives a fixed-size view backed by the static array. Calling set on the
        // list changes it for every caller, and add or remove throw UnsupportedOperationException.
        return Arrays.asList(PortalEnvironment.EXCLUDED_SYSTEM_USERS);
    }
    
    public GWPortalType getPortalType() {
        // Always on-premises for this environment, regardless of site state.
        return GWPortalType.ONPREMISES;
    }
}
