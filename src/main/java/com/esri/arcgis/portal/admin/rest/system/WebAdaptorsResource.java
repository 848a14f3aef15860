/*
 * Serves the admin REST endpoints for web adaptors under /system/webadaptors. These list the
 * adaptors, register, view, edit and unregister one, and read or replace the shared web adaptor
 * configuration. Each handler works through the request's JspObject from baseContext: it stores a
 * model object, a success JSON object or a caught exception there, then hands it to buildResponse
 * or buildErrorResponse from the base class. GET handlers first call buildResourceBreadcrumbs and
 * then add their own crumbs to the same map, while the four state-changing POST handlers send HTML
 * clients a 303 redirect and return the result object to other formats. Most handlers call
 * SiteManager.assertSiteConfigured before touching the system manager, so an unconfigured site
 * comes back as an error response. Paths and breadcrumb texts come from a static string table
 * filled when the class loads.
 */
package com.esri.arcgis.portal.admin.rest.system;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorInfos;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

@Path("/system/webadaptors")
public class WebAdaptorsResource extends AdminBaseResource {

    /**
     * These resource paths are handed to buildResponse and read from the static table. That works
     * even though the array is declared further down, because static initialization finishes when
     * the class loads, before any instance field initializer runs.
     */
    private String webAdaptorsPath = strings[34];
    private String registerPath = strings[33];
    private String webAdaptorPath = strings[30];
    private String editPath = strings[29];
    private String unregisterPath = strings[32];
    private String configPath = strings[31];
    private String updateConfigPath = strings[28];

    /**
     * Holds every string the class uses. Slots are indexed by number throughout the handlers, so
     * reordering or resizing the array changes which path or label each handler uses.
     */
    private static final String[] strings = new String[41];

    static {
        // Every literal is decoded once when the class is loaded
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    /**
     * Reverses a per-character XOR whose key is picked by the character's position modulo 5. For
     * example, positions 0, 5 and 10 share the first key and position 7 uses the third, since 7 %
     * 5 is 2. XOR is its own inverse, so applying the same loop again restores the input. The
     * result is interned, so equal decoded strings share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 60;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Returns every registered web adaptor. The array from the system manager is wrapped as a
     * fixed-size list and passed to WebAdaptorInfos under the key webAdaptors. Any failure,
     * including an unconfigured site or a malformed path, is caught and rendered through
     * buildErrorResponse rather than propagating.
     */
    @GET
    public Response getRoot() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            //Populate the content and return responses for each format
            URI path = new URI(webAdaptorsPath);
            WebAdaptor[] webAdaptorArray = SiteManager.getInstance().getSystemManager().getAllWebAdaptors();
            List<WebAdaptor> webAdaptorList = Arrays.asList(webAdaptorArray);
            WebAdaptorInfos wa = new WebAdaptorInfos(webAdaptorList, "webAdaptors");
            jspObject.setObject(wa);

            return buildResponse(null, path, jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * POST to the collection returns the same listing as GET by delegating to getRoot.
     */
    @POST
    public Response getRootForm() throws URISyntaxException {
        return getRoot();
    }

    /**
     * GET on register changes nothing. It answers with the post-only message object and adds one
     * crumb for the register page; the actual registration is done by the POST handler below.
     */
    @Path("/register")
    @GET
    public Response getRegisterWebAdaptor() throws URISyntaxException {
        EntityTag registerWebAdaptor = new EntityTag("");
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            //Populate the content and return responses for each format
            URI registerWebAdaptorPath = new URI(registerPath);
            jspObject.setObject(AdminMacros.postOnlyRequest());

            HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
            breadcrumbs.put(httpServletRequest.getContextPath() + strings[2] + strings[1], strings[3]);

            return buildResponse(registerWebAdaptor, registerWebAdaptorPath, jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Registers a web adaptor from form fields. The text fields pass through sanitize before the
     * WebAdaptor is built. The ports are primitive ints, so under JAX-RS an absent port field
     * arrives as 0 and is stored as such.
     */
    @Path("/register")
    @POST
    public Response registerWebAdaptor(@FormParam("webAdaptorURL") String webAdaptorURL,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP,
            @FormParam("description") String description,
            @FormParam("httpPort") int httpPort,
            @FormParam("httpsPort") int httpsPort) throws URISyntaxException, SiteCreationException {

        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            webAdaptorURL = sanitize(webAdaptorURL);
            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);

            WebAdaptor wa = new WebAdaptor(webAdaptorURL, machineName, machineIP);
            wa.setHttpPort(httpPort);
            wa.setHttpsPort(httpsPort);
            wa.setDescription(description);

            //Register Webadaptor
            SiteManager.getInstance().getSystemManager().registerWebAdaptor(wa, true);

            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            //Re-direct for HTML
            if (baseContext.getFormat() == Format.HTML) {
                URI redirectPath = new URI(strings[18]);
                return Response.seeOther(redirectPath).build();
            }

            //Depending on the request protocol, add the shared key and the web adaptor details
            StringBuffer currentUrl = httpServletRequest.getRequestURL();
            if (currentUrl != null && currentUrl.length() > 0) {
                try {
                    if (new URL(currentUrl.toString()).getProtocol().equalsIgnoreCase("https")) {

                        //set the response with successful registration.
                        WebAdaptorConfig config = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();

                        // A missing configuration here raises ResourceNotFoundException, which
                        // reaches the outer catch and becomes an error response. By that point the
                        // adaptor has already been registered.
                        if (config == null) {
                            throw new com.esri.arcgis.portal.admin.rest.ResourceNotFoundException();
                        }

                        JSONObject regResponse = AdminMacros.createOperationSuccessObject();
                        regResponse.put("sharedKey", config.getSharedKey());
                        regResponse.put("id", wa.getId());
                        regResponse.put("webAdaptor", wa.toJSON());
                        jspObject.setObject(regResponse);

                        return buildResponse(null, new URI(webAdaptorsPath), jspObject).build();
                    }
                } catch (Exception e) {
                    throw e;
                }
            }

            // Reached for non-https requests; the model still holds only the plain success object.
            return buildResponse(null, new URI(webAdaptorsPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Shows the shared web adaptor configuration. A null configuration is turned into
     * ResourceNotFoundException, so it is reported through buildErrorResponse like any other
     * failure.
     */
    @Path("/config")
    @GET
    public Response getWebAdaptorConfig() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            //Populate the content and return responses for each format
            WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();

            if (webAdaptorConfig == null) {
                throw new com.esri.arcgis.portal.admin.rest.ResourceNotFoundException();
            }

            jspObject.setObject(webAdaptorConfig);
            HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
            breadcrumbs.put(httpServletRequest.getContextPath() + strings[27], strings[26]);

            URI webAdaptorConfigPath = new URI(configPath);
            return buildResponse(null, webAdaptorConfigPath, jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Shows one adaptor by the id taken from the path. It adds a crumb whose link ends with that
     * id and whose label is the id itself.
     */
    @Path("/{id}")
    @GET
    public Response webAdaptor(@PathParam("id") String webAdaptorID) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            //Populate the content and return responses for each format
            WebAdaptor webadaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorID);

            if (webadaptor == null) {
                throw new ResourceNotFoundException();
            }

            jspObject.setObject(webadaptor);
            HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
            breadcrumbs.put(httpServletRequest.getContextPath() + strings[0] + webAdaptorID, webAdaptorID);

            URI webadaptorPath = new URI(webAdaptorPath);
            return buildResponse(null, webadaptorPath, jspObject).build();

        } catch (Exception e) {
            // JSON clients get an error object with code 404, built from the exception message and
            // returned through the normal buildResponse path. Any exception caught here takes this
            // route, not only a missing adaptor. Other formats fall back to buildErrorResponse.
            if (baseContext.getFormat() == Format.JSON) {
                JSONObject jsonObjectError = AdminMacros.createJSONErrorObject(e.getMessage(), 404, null);
                jspObject.setObject(jsonObjectError);
                return buildResponse(null, new URI(webAdaptorPath), jspObject).build();
            }
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * POST on a single adaptor delegates to the GET handler, so both methods return the same
     * result.
     */
    @Path("/{id}")
    @POST
    public Response getWebAdaptor(@PathParam("id") String webAdaptorID) throws URISyntaxException {
        return webAdaptor(webAdaptorID);
    }

    @Path("/config/update")
    @GET
    public Response getUpdateConfig() throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            //Populate the content and return responses for each format
            if (baseContext.getFormat() == Format.HTML) {

                WebAdaptorConfig webAdaptorConfig = SiteManager.getInstance().getSystemManager().getWebAdaptorConfig();
                jspObject.setObject(webAdaptorConfig);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
            // Two more crumbs follow the base ones. The map is a HashMap, so a key equal to an
            // earlier one replaces that entry instead of adding another.
            breadcrumbs.put(httpServletRequest.getContextPath() + strings[15], strings[12]);
            breadcrumbs.put(httpServletRequest.getContextPath() + strings[16] + strings[14], strings[13]);

            // The local variable shadows the field of the same name, so the field is read through
            // this.
            URI updateConfigPath = new URI(this.updateConfigPath);
            return buildResponse(null, updateConfigPath, jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/config/update")
    @POST
    public Response updateConfig(@FormParam("webAdaptorsConfig") String webAdaptorsConfig) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            //Populate the content and return responses for each format
            webAdaptorsConfig = sanitize(webAdaptorsConfig);
            WebAdaptorConfig webAdaptorConfig = WebAdaptorConfig.fromJSONString(webAdaptorsConfig);
            SiteManager.getInstance().getSystemManager().updateWebAdaptorConfig(webAdaptorConfig);

            jspObject.setObject(AdminMacros.createOperationSuccessObject());

            if (baseContext.getFormat() == Format.HTML) {
                URI redirectPath = new URI(strings[37]);
                return Response.seeOther(redirectPath).build();
            }

            // Non-HTML clients get the success object, with the config path as the resource path.
            return buildResponse(null, new URI(configPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/{id}/edit")
    @GET
    public Response getEditWebAdaptor(@PathParam("id") String webAdaptorID) throws URISyntaxException {
        EntityTag editWebAdaptor = new EntityTag("");
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            //Populate the content and return responses for each format
            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptor webadaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorID);
                if (webadaptor == null) {
                    throw new ResourceNotFoundException();
                }

                jspObject.setObject(webadaptor);
                HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
                breadcrumbs.put(httpServletRequest.getContextPath() + strings[7] + webAdaptorID, webAdaptorID);
                // The edit crumb link joins the context path, a prefix, the id and a suffix in
                // that order.
                breadcrumbs.put(httpServletRequest.getContextPath() + strings[5] + webAdaptorID + "" + strings[6], strings[4]);
            } else {
                jspObject.setObject(AdminMacros.postOnlyRequest());
            }

            return buildResponse(editWebAdaptor, new URI(editPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Replaces the stored details of the adaptor named in the path. The id comes from the path and
     * the rest from form fields, sanitized the same way as registration. All seven values go to
     * the WebAdaptor constructor before editWebAdaptor is called.
     */
    @Path("/{id}/edit")
    @POST
    public Response editWebAdaptor(@PathParam("id") String webAdaptorID,
            @FormParam("machineName") String machineName,
            @FormParam("machineIP") String machineIP,
            @FormParam("description") String description,
            @FormParam("URL") String url,
            @FormParam("httpPort") int httpPort,
            @FormParam("httpsPort") int httpsPort) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            machineName = sanitize(machineName);
            machineIP = sanitize(machineIP);
            description = sanitize(description);
            url = sanitize(url);

            WebAdaptor webAdaptor = new WebAdaptor(webAdaptorID, machineName, machineIP, description, url, httpPort, httpsPort);

            //Edit Webadaptor
            SiteManager.getInstance().getSystemManager().editWebAdaptor(webAdaptor, true);

            JSONObject operationEditWebAdaptor = AdminMacros.createOperationSuccessObject();
            // The success object gets one extra numeric entry before it is stored in the model.
            operationEditWebAdaptor.put(strings[36], 15);
            jspObject.setObject(operationEditWebAdaptor);

            //Re-direct for HTML
            if (baseContext.getFormat() == Format.HTML) {
                URI redirectPath = new URI(strings[35]);
                return Response.seeOther(redirectPath).build();
            }

            // Non-HTML edits return the success object at the collection path, not the adaptor's
            // own path.
            return buildResponse(null, new URI(webAdaptorsPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }

    }

    @Path("/{id}/unregister")
    @GET
    public Response getUnregisterWebAdaptor(@PathParam("id") String webAdaptorID) throws URISyntaxException {
        EntityTag unregisterWebAdaptor = new EntityTag("");
        JspObject jspObject = baseContext.getJspObject();
        buildResourceBreadcrumbs();

        try {
            //Populate the content and return responses for each format
            jspObject.setObject(AdminMacros.postOnlyRequest());

            if (baseContext.getFormat() == Format.HTML) {
                WebAdaptor webadaptor = SiteManager.getInstance().getSystemManager().getWebAdaptor(webAdaptorID);
                if (webadaptor == null) {
                    throw new ResourceNotFoundException();
                }

                jspObject.setObject(webadaptor);
                HashMap<String, String> breadcrumbs = jspObject.getBreadcrumbs();
                breadcrumbs.put(httpServletRequest.getContextPath() + strings[9] + webAdaptorID, webAdaptorID);
                breadcrumbs.put(httpServletRequest.getContextPath() + strings[11] + webAdaptorID + "" + strings[10], strings[8]);
            }

            return buildResponse(unregisterWebAdaptor, new URI(unregisterPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    @Path("/{id}/unregister")
    @POST
    public Response unregisterWebAdaptor(@PathParam("id") String webAdaptorID) throws URISyntaxException {
        JspObject jspObject = baseContext.getJspObject();

        try {
            SiteManager.getInstance().assertSiteConfigured();

            //Unregister Webadaptor
            SiteManager.getInstance().getSystemManager().unregisterWebAdaptor(webAdaptorID);


            JSONObject operationUnregisterWebAdaptor = AdminMacros.createOperationSuccessObject();
            operationUnregisterWebAdaptor.put(strings[39], 10);
            jspObject.setObject(operationUnregisterWebAdaptor);

            //Re-direct for HTML
            if (baseContext.getFormat() == Format.HTML) {
                URI redirectPath = new URI(strings[38]);
                return Response.seeOther(redirectPath).build();
            }

            // Non-HTML clients get the success object at the collection path.
            return buildResponse(null, new URI(webAdaptorsPath), jspObject).build();

        } catch (Exception e) {
            jspObject.setObject(e);
            return buildErrorResponse(jspObject).build();
        }
    }

    /**
     * Adds the two crumbs that each GET page of this resource starts with, keyed by the context
     * path plus a fixed suffix. Handlers call it before adding their own entries to the same map,
     * but HashMap keeps no insertion order. An equal key added later overwrites the value set
     * here.
     */
    @Override
    public void buildResourceBreadcrumbs() {
        HashMap<String, String> breadcrumbs =
                baseContext.getJspObject().getBreadcrumbs();
        breadcrumbs.put(
                httpServletRequest.getContextPath() + strings[23],
                strings[25]);
        breadcrumbs.put(
                httpServletRequest.getContextPath() + strings[22],
                strings[24]);
    }
}
