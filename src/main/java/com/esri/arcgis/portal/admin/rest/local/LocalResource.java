/*
 * Handles admin operations under /local by sending request input to SiteManager and its security,
 * system, SSL and log managers through their Local-suffixed methods. Most handlers first assert
 * that a site is configured, then sanitize the form or query input and parse it into a config
 * object before calling the manager. Many updates then request an asynchronous Tomcat stop. Each
 * result passes through the per-request JspObject as success JSON, a log query result or the
 * caught exception; HTML requests get a 303 redirect, and other formats are rendered by
 * buildResponse or buildErrorResponse. Response keys, redirect targets and messages come from a
 * static string table filled once at class load, and startIndexer and buildResourceBreadcrumbs
 * read and flip shared static state, so their call order affects later calls.
 */
package com.esri.arcgis.portal.admin.rest.local;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.query.LogQueryFilter;
import com.esri.arcgis.discovery.logging.query.LogQueryRequest;
import com.esri.arcgis.discovery.logging.query.LogQueryType;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.store.ConfigStoreFactory;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.log.LogResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

@Path("/local")
public class LocalResource
    extends AdminBaseResource
{

    /**
     * Table of 68 literals filled once by the static initializer; handlers index it directly for
     * response keys, redirect targets, breadcrumb parts and error messages, so an index outside 0
     * to 67 would throw ArrayIndexOutOfBoundsException at request time.
     */
    private static final String[] strings;
    private static final String stringA, stringC, stringD, stringE, stringF, stringG, stringH,
             stringI, stringJ, stringK, stringL;
    /**
     * Public mutable static shared by every instance and request;
     * updateWebServerCertificateConfigPost and startIndexer copy it into a local at entry,
     * buildResourceBreadcrumbs reads it, and within this class only startIndexer writes it.
     */
    public static boolean flag;
    // Repeating key the string literals are XOR-encoded with
    private static final int[] KEY = {
        12, 63, 113, 82, 90
    };

    /**
     * Runs once when the class is loaded, before any handler can run, so every table entry is
     * ready by the first request; the eleven named finals are assigned here because a static final
     * must be set exactly once in the initializer.
     */
    static 
    {
        String as[] = new String[68];
        stringE = decode("");
        stringJ = decode("");
        stringI = decode("");
        stringL = decode("");
        stringA = decode("");
        stringK = decode("");
        stringC = decode("");
        stringG = decode("");
        stringD = decode("");
        stringF = decode("");
        stringH = decode("");
        for(int i = 0; i < as.length; i++)
            as[i] = decode("");
        // The array is published to the final field only after every slot has been filled.
        strings = as;
    }

    /**
     * Transforms character by character: position i is combined by XOR with KEY[i % 5], so
     * positions 0 and 5 share KEY[0] and position 7 uses KEY[2]. Running the routine twice returns
     * the input, because XOR with the same value cancels itself.
     */
    private static String decode(String s)
    {
        char ac[] = s.toCharArray();
        for(int i = 0; i < ac.length; i++)
            ac[i] = (char)(ac[i] ^ KEY[i % 5]);
        // Interning returns the pooled canonical instance, so equal results share one String
        // object.
        return (new String(ac)).intern();
    }

    public LocalResource()
    {
    }

    @POST
    @Path("/updateTokenConfig")
    public Response updateTokenConfig(@FormParam("tokenConfig") String tokenConfig)
        throws URISyntaxException, SiteCreationException
    {
        // The JspObject comes from the per-request base context and carries either the success
        // JSON or the caught exception into whichever response builder runs.
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            // Rejects the call before any input is parsed when no site is configured; the thrown
            // exception lands in the catch below and becomes an error response.
            SiteManager.getInstance().assertSiteConfigured();
            tokenConfig = sanitize(tokenConfig);
            TokenConfig config = new TokenConfig(tokenConfig);
            // The Tomcat stop is requested only after this update returns normally, so a failed
            // update never triggers it.
            SiteManager.getInstance().getSiteSecurityManager().updateTokenConfigurationLocal(config);
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            // Adds the integer 10 under a table key to the standard success object from
            // AdminMacros.
            jsonobject.put(strings[0], 10);
            jspobject.setObject(jsonobject);
            // HTML clients get a 303 See Other redirect, and every other format is rendered from
            // the JspObject by buildResponse. A malformed table URI raises URISyntaxException
            // inside the try, so it is reported like any other failure.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[1])).build();
            else
                return buildResponse(null, new URI(strings[2]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        // Reached only when the try threw, since both success paths return.
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateIndexConfig")
    public Response updateIndexerConfig(@FormParam("indexerConfig") String indexerConfig)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            indexerConfig = sanitize(indexerConfig);
            IndexerInfo indexerinfo = new IndexerInfo(indexerConfig);
            // Follows the same sequence as updateTokenConfig, but the parsed IndexerInfo goes to
            // the system manager and the response uses table entries 26 to 28.
            SiteManager.getInstance().getSystemManager().updateIndexerInfoLocal(indexerinfo);
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[26], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[27])).build();
            else
                return buildResponse(null, new URI(strings[28]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateLicenseManager")
    public Response updateLicenseManager(@FormParam("licenseManagerInfo") String licenseManagerInfo)
        throws URISyntaxException
    {
        // Breadcrumbs are built outside the try, then an extra entry is added whose path is the
        // servlet context path followed by two table parts and whose label is another table entry.
        buildResourceBreadcrumbs();
        JspObject jspobject = baseContext.getJspObject();
        jspobject.getBreadcrumbs().put(
            (new StringBuilder()).append(httpServletRequest.getContextPath()).append(strings[9]).append(strings[10]).toString(), 
            strings[7]);
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            licenseManagerInfo = sanitize(licenseManagerInfo);
            // Parsed through a static factory rather than a constructor; a parse failure is caught
            // below like any other.
            LicenseManagerInfo info = LicenseManagerInfo.fromJSONString(licenseManagerInfo);
            SiteManager.getInstance().getSystemManager().updateLicenseManagerLocal(info);
            (new TomcatController()).stopServerAynchronously(10000L);
            // No numeric entry is added to the success object here, unlike the sibling update
            // handlers.
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[8])).build();
            else
                return buildResponse(null, new URI(strings[6]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateSystemProperties")
    public Response updateSystemProperties(@FormParam("properties") String properties)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            properties = sanitize(properties);
            // The sanitized string goes straight into the SystemProperties constructor and is
            // applied before the stop request.
            SiteManager.getInstance().getSystemManager().updateSystemPropertiesLocal(new SystemProperties(properties));
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[57], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
            {
                // The extra breadcrumb is added only on the HTML path, just before the redirect;
                // other formats return without it.
                jspobject.getBreadcrumbs().put(
                    (new StringBuilder()).append(httpServletRequest.getContextPath()).append(strings[60]).toString(), 
                    strings[58]);
                return Response.seeOther(new URI(strings[56])).build();
            } else
            {
                return buildResponse(null, new URI(strings[59]), jspobject).build();
            }
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateWebServerCertificateConfig")
    public Response updateWebServerCertificateConfigPost(@FormParam("keyAlias") String keyAlias, @FormParam("sslProtocols") String sslProtocols, @FormParam("cipherSuites") String cipherSuites)
        throws URISyntaxException, SiteCreationException
    {
        // Reads the shared static flag once, so the scan below uses a single value even if another
        // request flips the field meanwhile.
        boolean flag=LocalResource.flag; JspObject jspobject;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            int found;
            Iterator iterator;
            String alias;
            // An absent or empty alias fails at once with a table message; otherwise the alias
            // must equal, ignoring case, one of the certificate names listed by the SSL manager.
            if(keyAlias != null && !keyAlias.isEmpty())
            {
                found = 0;
				iterator = SiteManager.getInstance().getSSLManager().listCertificates().iterator();
				// The loop normally ends through the break when the iterator runs out, so every
				// alias is visited and a later non-match never clears an earlier match; when the
				// snapshot is true, the while test ends it after examining only the first alias.
				// Example: with aliases [a, B] and keyAlias "b", found becomes 1 on the second
				// element.
				do {
					if(iterator.hasNext())
					{
						alias = (String)iterator.next();
						if(keyAlias.equalsIgnoreCase(alias))
							found = 1;
					} else
					{
						break;
					}
				} while(!flag); 
                // An unknown alias is reported before anything has been changed.
                if(found == 0)
                    throw new Exception(strings[31]);
            } else
            {
                throw new Exception(strings[32]);
            }
            // The three settings travel as a map keyed by the form parameter names; sslProtocols
            // and cipherSuites are not sanitized and are null when the form omits them.
            Map<String, String> map = new HashMap<String, String>();
            map.put("keyAlias", keyAlias);
            map.put("sslProtocols", sslProtocols);
            map.put("cipherSuites", cipherSuites);
            SiteManager.getInstance().getSSLManager().updateWebServerCertificateConfigLocal(map);
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[29], 10);
            // The success object is attached to the JspObject only for non-HTML formats; the HTML
            // redirect is sent without it.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[34])).build();
            jspobject.setObject(jsonobject);
            return buildResponse(null, new URI(strings[30]), jspobject).build();
        }
        catch(URISyntaxException urisyntaxexception)
        {
            jspobject.setObject(urisyntaxexception);
            return buildErrorResponse(jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
    }

    @POST
    @Path("/editWebAdaptor")
    public Response editWebAdaptor(@FormParam("id") String id, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("URL") String url, @FormParam("httpPort") int httpPort, 
            @FormParam("httpsPort") int httpsPort, @FormParam("clearCache") boolean clearCache)
        throws URISyntaxException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            url = sanitize(url);
            // The id is passed unsanitized while the four text fields are sanitized; httpPort and
            // httpsPort are primitive ints, so JAX-RS supplies 0 when the form omits them.
            WebAdaptor webadaptor = new WebAdaptor(id, machineName, machineIP, description, url, httpPort, httpsPort);
            // No Tomcat stop is requested for adaptor edits, and clearCache is forwarded as given.
            SiteManager.getInstance().getSystemManager().editWebAdaptorLocal(webadaptor, clearCache);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            // Stores 15 here rather than the 10 most update handlers use.
            jsonobject.put(strings[37], 15);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[39])).build();
            else
                return buildResponse(null, new URI(strings[38]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/unregisterWebAdaptor")
    public Response unregisterWebAdaptor(@FormParam("id") String id)
        throws URISyntaxException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            // The id reaches the system manager unchanged, and no restart is requested for this
            // operation.
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptorLocal(id);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[3], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[5])).build();
            else
                return buildResponse(null, new URI(strings[4]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/registerWebAdaptor")
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL, @FormParam("machineName") String machineName, @FormParam("machineIP") String machineIP, @FormParam("description") String description, @FormParam("httpPort") int httpPort, @FormParam("httpsPort") int httpsPort)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);

            // The adaptor is built from URL, machine name and IP, then ports and description are
            // set on it; registration is called with true as its second argument.
            WebAdaptor webadaptor = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            webadaptor.setHttpPort(httpPort);
            webadaptor.setHttpsPort(httpsPort);
            webadaptor.setDescription(description);

            SiteManager.getInstance().getSystemManager().registerWebAdaptorLocal(webadaptor, true);
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
            // HTML callers are redirected before any shared key is read.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[62])).build();
            StringBuffer stringbuffer;
			// Extra registration details are returned only when the request URL is non-empty and
			// its protocol equals a table entry, compared ignoring case.
			if((stringbuffer = httpServletRequest.getRequestURL()) != null && stringbuffer.length() > 0)
			{
				try
				{
					if(new URL(stringbuffer.toString()).getProtocol().equalsIgnoreCase(strings[66]))
					{
						// A missing config throws ResourceNotFoundException, which the inner catch
						// swallows, so the caller gets the plain success response instead of an
						// error.
						WebAdaptorConfig webadaptorconfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
						if(webadaptorconfig == null)
							throw new ResourceNotFoundException();
						JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
						// Fills a fresh success object with the shared key, the adaptor id and the
						// adaptor JSON, replacing the object set on the JspObject earlier.
						jsonobject.put(strings[65], webadaptorconfig.getSharedKey());
						jsonobject.put(strings[63], webadaptor.getId());
						jsonobject.put(strings[67], webadaptor.toJSON());
						jspobject.setObject(jsonobject);
						return buildResponse(null, new URI(strings[61]), jspobject).build();
					}
				}
				catch(Exception exception)
				{
					// Falls back to the plain response below
				}
            }
			// Reached when the protocol test fails or anything in the inner block threw, a
			// malformed URL included; the JspObject still holds the plain success object.
			return buildResponse(null, new URI(strings[64]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
    }

    @POST
    @Path("/editDirectory")
    public Response editDirectory(@FormParam("serverDirectory") String serverDirectory)
        throws URISyntaxException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
			// A missing form field is rejected before the site check, so it reports
			// ResourceNotFoundException whether or not a site is configured.
			if (serverDirectory == null)
				throw new ResourceNotFoundException();
            SiteManager.getInstance().assertSiteConfigured();
            // The directory JSON is parsed without sanitize, unlike most inputs in this class.
            ServerDirectory directory = ServerDirectory.fromJSONString(serverDirectory);
            SiteManager.getInstance().getSystemManager().editDirectoryLocal(directory);
            // Only directories whose type is not INDEX trigger the Tomcat stop; index directory
            // edits are applied without one.
            if(!directory.getDirectoryType().equals(ServerDirectoryType.INDEX))
                (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[41], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[42])).build();
            else
                return buildResponse(null, new URI(strings[40]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateDataBaseAdminAccount")
    public Response updateAdminAccount(@FormParam("username") String username, @FormParam("password") String password)
        throws URISyntaxException, SiteCreationException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            // Both values must pass the alphanumeric check, each labelled with a table entry,
            // before the site check, so bad input is reported first even when no site is
            // configured.
            assertAlphaNumericStrings(username, strings[48]);
            assertAlphaNumericStrings(password, strings[49]);
            SiteManager.getInstance().assertSiteConfigured();
            // Only the username is sanitized; the password is forwarded exactly as received once
            // it passes the alphanumeric check.
            username = sanitize(username);
            SiteManager.getInstance().getSystemManager().updateDBAdminAccountLocal(username, password);
            (new TomcatController()).stopServerAynchronously(10000L);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[50], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[52])).build();
            else
                return buildResponse(null, new URI(strings[51]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/updateIdentityStore")
    public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig, @FormParam("groupStoreConfig") String groupStoreConfig)
        throws URISyntaxException, SiteCreationException
    {
		IdentityStoreConfig userStore = null;
        IdentityStoreConfig groupStore = null;
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            userStoreConfig = sanitize(userStoreConfig);
            groupStoreConfig = sanitize(groupStoreConfig);
			// A null or empty sanitized user store config falls back to a BUILTIN store with null
			// remaining arguments; the group store follows the same rule independently, so one can
			// be custom while the other is builtin.
			if (userStoreConfig != null && userStoreConfig.length() > 0)
				userStore = IdentityStoreConfig.fromJSONString(userStoreConfig);
			else
				userStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			if (groupStoreConfig != null && groupStoreConfig.length() > 0)
				groupStore = IdentityStoreConfig.fromJSONString(groupStoreConfig);
			else
				groupStore = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);

			// Both configurations are applied in one call, and no restart is requested.
			SiteManager.getInstance().getSiteSecurityManager().updateIdentityStoreLocal(userStore, groupStore);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[25], 10);
            // As in the certificate handler, the success object reaches the JspObject only on the
            // non-HTML path.
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[24])).build();
            jspobject.setObject(jsonobject);
            return buildResponse(null, new URI(strings[23]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
    }

    @POST
    @Path("/updateSecurityConfig")
    public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfigJson)
        throws URISyntaxException, SiteCreationException
    {
	    SecurityConfig securityconfig = null;
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            securityConfigJson = sanitize(securityConfigJson);
            // Starts from the current security config when one exists, so the new properties are
            // set on that object; otherwise a SecurityConfig with two null arguments is created.
            securityconfig = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
            if(securityconfig == null)
                securityconfig = new SecurityConfig(null, null);
            // The JSONObject constructor throws JSONException on text that is not a JSON object,
            // and that becomes an error response.
            securityconfig.setProperties(new JSONObject(securityConfigJson));
            SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfigLocal(securityconfig);
            JSONObject jsonobject = AdminMacros.createOperationSuccessObject();
            jsonobject.put(strings[53], 10);
            jspobject.setObject(jsonobject);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[55])).build();
            else
                return buildResponse(null, new URI(strings[54]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @GET
    @Path("/logQuery")
    public Response getLogsQueryResults(@DefaultValue("") @QueryParam("startTime") String startTimeStr, @DefaultValue("") @QueryParam("endTime") String endTimeStr, @DefaultValue("WARNING") @QueryParam("level") String level, @DefaultValue("1000") @QueryParam("pageSize") String pageSize, @DefaultValue("{}") @QueryParam("filter") String filter)
        throws URISyntaxException, SiteCreationException
    {
        // All five query parameters have defaults, so missing ones arrive as empty times, level
        // WARNING, page size 1000 and the empty filter object.
        JspObject jspobject;
        Long startTime, endTime;
        Integer pageSizeValue;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            startTimeStr = sanitize(startTimeStr);
            endTimeStr = sanitize(endTimeStr);
            filter = sanitize(filter);
            // Both times are validated by LogResource, with table entries as the field labels for
            // its error messages.
            startTime = LogResource.getValidatedTime(startTimeStr, strings[14]);
            endTime = LogResource.getValidatedTime(endTimeStr, strings[15]);
            // pageSize is converted by AdminMacros with 1000 as its default argument and a table
            // label; it is not sanitized first.
            pageSizeValue = AdminMacros.getValidInteger(pageSize, strings[11], 1000);
            LogQueryFilter logqueryfilter;
            try
            {
                // Encoding to UTF-8 bytes and decoding them back gives the same text for a string
                // without unpaired surrogates. If this step fails, or LogQueryFilter rejects the
                // filter, a new exception is thrown whose message puts the filter text between two
                // table parts.
                String decodedFilter = new String(filter.getBytes("UTF-8"), "UTF-8");
                logqueryfilter = new LogQueryFilter(decodedFilter, LogQueryType.PORTAL);
            }
            catch(Exception exception)
            {
                throw new Exception((new StringBuilder()).append(strings[19]).append(filter).append(strings[12]).toString());
            }
            // Level.parse converts the level text, the query type is fixed to PORTAL, and the
            // final false is passed to LogQueryRequest unchanged.
            LogQueryRequest logqueryrequest = new LogQueryRequest(startTime, endTime, Level.parse(level), logqueryfilter, pageSizeValue, false);
            // The query result itself becomes the JspObject payload, not a success wrapper.
            jspobject.setObject(SiteManager.getInstance().getLogManager().queryLocal(logqueryrequest));
            // The breadcrumb for the query page is added only after the query succeeds.
            jspobject.getBreadcrumbs().put((new StringBuilder()).append(httpServletRequest.getContextPath()).append(strings[16]).toString(), strings[13]);
            return buildResponse(null, new URI(strings[17]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
    }

    @POST
    @Path("/logEdit")
    public Response postLogSettingsEdit(@FormParam("logDir") String logDir, @FormParam("logLevel") String logLevel, @FormParam("maxLogFileAge") String maxLogFileAge)
        throws URISyntaxException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            logDir = sanitize(logDir);
            // A fresh LogConfig is filled from the form; maxLogFileAge is converted with 90 as its
            // default argument, and logLevel goes to Level.parse without sanitize.
            LogConfig logconfig = new LogConfig();
            logconfig.setLogDir(logDir);
            logconfig.setLogLevel(Level.parse(logLevel));
            logconfig.setMaxLogFileAge(AdminMacros.getValidInteger(maxLogFileAge, strings[43], 90));
            // Log settings are applied without a Tomcat stop.
            SiteManager.getInstance().getLogManager().updateLogConfigurationLocal(logconfig);
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[45])).build();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[44]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @POST
    @Path("/logClean")
    public Response postLogsClean()
        throws URISyntaxException
    {
        JspObject jspobject = baseContext.getJspObject();
        try
        {
            SiteManager.getInstance().assertSiteConfigured();
            // All local logs are removed in one call, again without a restart.
            SiteManager.getInstance().getLogManager().cleanAllLogsLocal();
            if(baseContext.getFormat() == Format.HTML)
                return Response.seeOther(new URI(strings[21])).build();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
            return buildResponse(null, new URI(strings[22]), jspobject).build();
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
        }
        return buildErrorResponse(jspobject).build();
    }

    @GET
    @Path("/restart")
    public Response restartWebApps()
        throws URISyntaxException
    {
        // This handler has no site check, so the stop is requested on any machine, with 20000
        // instead of the 10000 used after config updates.
        JspObject jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            (new TomcatController()).stopServerAynchronously(20000L);
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
        // On success the response is built with a null URI argument.
        return buildResponse(null, null, jspobject).build();
    }

    @GET
    @Path("/deleteHA")
    public Response deleteHASite()
        throws URISyntaxException
    {
        JspObject jspobject;
        SiteManager sitemanager;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            sitemanager = SiteManager.getInstance();
            // The reset runs only on an initialized and configured site; otherwise nothing is
            // reset, yet the handler still reports success and still requests the stop.
            if(sitemanager.isSiteInitialized() && sitemanager.isSiteConfigured())
            {
                // Takes the path of the first DB server directory; an empty array throws
                // ArrayIndexOutOfBoundsException, which is caught below as an error before any
                // stop is requested.
                sitemanager.resetMachine(ConfigStoreFactory.getConfigStoreConnection(),
                    sitemanager.getSystemManager().getServerDirectories(ServerDirectoryType.DB)[0].getDirectoryPath());
            }
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspobject).build();
    }

    @GET
    @Path("/rollbackHA")
    public Response rollbackHA()
        throws URISyntaxException
    {
        JspObject jspobject;
        SiteManager sitemanager;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            sitemanager = SiteManager.getInstance();
            // Same guard and ordering as deleteHASite: success is reported and the stop requested
            // even when the site is not initialized or configured.
            if(sitemanager.isSiteInitialized() && sitemanager.isSiteConfigured())
                sitemanager.rollbackHA();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspobject).build();
    }

    @GET
    @Path("/restore")
    public Response restore()
        throws URISyntaxException
    {
        JspObject jspobject;
        SiteManager sitemanager;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            sitemanager = SiteManager.getInstance();
            // Follows the same guard as the other HA handlers, so the restore is skipped silently
            // on an unconfigured site while the stop below still runs.
            if(sitemanager.isSiteInitialized() && sitemanager.isSiteConfigured())
                sitemanager.restoreToStandAlonePortal();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
        (new TomcatController()).stopServerAynchronously(20000L);
        return buildResponse(null, null, jspobject).build();
    }

    @GET
    @Path("/stopIndexer")
    public Response stopIndexer()
        throws URISyntaxException
    {
        JspObject jspobject;
        SiteManager sitemanager;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            sitemanager = SiteManager.getInstance();
            // Stopping the indexer needs no restart; on an unconfigured site the call is skipped
            // and success is still returned.
            if(sitemanager.isSiteInitialized() && sitemanager.isSiteConfigured())
                sitemanager.stopIndexer();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
        return buildResponse(null, null, jspobject).build();
    }

    @GET
    @Path("/startIndexer")
    public Response startIndexer()
        throws URISyntaxException
    {
        // Copies the shared flag at entry; the value written at the end is derived from this copy,
        // not from the field's value at that later moment.
        boolean flag=LocalResource.flag; JspObject jspobject;
        Response response;
        SiteManager sitemanager;
        jspobject = baseContext.getJspObject();
        buildResourceBreadcrumbs();
        try
        {
            sitemanager = SiteManager.getInstance();
            if(sitemanager.isSiteInitialized() && sitemanager.isSiteConfigured())
                sitemanager.startIndexer();
            jspobject.setObject(AdminMacros.createOperationSuccessObject());
        }
        catch(Exception exception)
        {
            jspobject.setObject(exception);
            return buildErrorResponse(jspobject).build();
        }
		// The response is built before the flag update, so the returned object does not depend on
		// it.
		response = buildResponse(null, null, jspobject).build();
		// When the SiteManager field is false the flag is left as it is; otherwise the flag
		// becomes the inverse of the copy taken at entry.
		if(!SiteManager.E)
            return response;
        LocalResource.flag = !flag;
        return response;
    }

    /**
     * Called by every GET handler and by two POST handlers before they add their own entries; it
     * adds this resource's breadcrumb from the context path and a table path part, labelled with
     * another table entry. When the static flag is true it also inverts the SiteManager field that
     * startIndexer tests, so calls to the two methods change each other's next outcome.
     */
    @Override
    public void buildResourceBreadcrumbs()
    {
        boolean flag = LocalResource.flag;
        baseContext.getJspObject().getBreadcrumbs().put((new StringBuilder()).append(httpServletRequest.getContextPath()).append(strings[46]).toString(), strings[47]);
        if(!flag)
            return;
        SiteManager.E = !SiteManager.E;
    }
}
