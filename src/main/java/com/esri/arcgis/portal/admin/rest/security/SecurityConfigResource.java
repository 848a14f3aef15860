/*
 * Serves the admin REST endpoints under /security/config, which show the site security
 * configuration, edit it, and update or test the user and group identity stores. Each handler
 * takes the request's JspObject from baseContext and calls SiteManager to assert the site is
 * configured. It then fills the JspObject with a config, a success object or a post-only marker
 * and builds a response. Any exception is put on the same JspObject and returned through
 * buildErrorResponse. POST handlers sanitize the form strings before parsing them and handing the
 * result to the SiteSecurityManager. Paths and labels come from the STRINGS table, which the
 * static initializer fills before any instance exists.
 */
package com.esri.arcgis.portal.admin.rest.security;

import com.esri.arcgis.discovery.admin.security.IdentityStoreConfig;
import com.esri.arcgis.discovery.admin.security.IdentityStoreType;
import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteSecurityManager;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Response;

@Path("/security/config")
 public class SecurityConfigResource extends AdminBaseResource
 {
	// Encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static {
		// The length of this array fixes STRINGS.length, and every index read below, up to 36,
		// must stay inside it.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * Each char is XORed with one of five masks picked by its position modulo 5, so the masks
	 * repeat every five chars; for example, position 7 gives 7 % 5 = 2 and mask 101. Applying the
	 * same XOR twice restores the input.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 71;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 101;
					break;
				case 3:
					mask = 22;
					break;
				default:
					mask = 57;
					break;
			}
			// XOR of a char and an int yields an int, so the cast back to char is required.
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * These instance initializers can read STRINGS because the class's static block runs before
	 * any constructor.
	 */
	private String rootUri = STRINGS[6];
	private String identityStoreUri = STRINGS[3];
	private String testIdentityStoreUri = STRINGS[4];
	private String updateConfigUri = STRINGS[5];
 
	 public SecurityConfigResource()
	 {
	 }
 
	 @GET
	 public Response getRoot() throws URISyntaxException
	 {
		 JspObject jspObject = baseContext.getJspObject();
		 buildResourceBreadcrumbs();
		 try
		 {
			 // If this or any later step throws, the catch turns the exception into an error
			 // response instead of a partial page.
			 SiteManager.getInstance().assertSiteConfigured();
			 SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
			 // A missing config is replaced by an empty SecurityConfig(null, null) so the view
			 // always has an object to render; the other handlers do the same.
			 if (config == null) {
				 config = new SecurityConfig(null, null); 
			 }
			 jspObject.setObject(config);
			 return buildResponse(null, new URI(rootUri), jspObject).build();
		 }
		 catch (Exception e)
		 {
			 jspObject.setObject(e);
			 return buildErrorResponse(jspObject).build();
		 }
	 }
	 
	 @GET
	 @Path("/update")
	 public Response getUpdateSecurityConfig() throws URISyntaxException
	 {
		 JspObject jspObject = baseContext.getJspObject();
		 buildResourceBreadcrumbs();
		 try
		 {
			 SiteManager.getInstance().assertSiteConfigured();
			 
			 // Only HTML requests get the current config to prefill the form, because the change
			 // itself is made by POST; other formats get a post-only marker.
			 if (baseContext.getFormat() == Format.HTML) {
				 SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
				 if (config == null) {
					 config = new SecurityConfig(null, null); 
				 }
				 jspObject.setObject(config);
			 } else {
				 jspObject.setObject(AdminMacros.postOnlyRequest());
			 }
			 
			 // The crumb for this page is added after the resource crumbs from
			 // buildResourceBreadcrumbs.
			 jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[0] + STRINGS[2], STRINGS[1]);
			 return buildResponse(null, new URI(updateConfigUri), jspObject).build();
		 }
		 catch (Exception e)
		 {
			 jspObject.setObject(e);
			 return buildErrorResponse(jspObject).build();
		 }
	 }
	 
	@POST		
	@Path("/update")
	public Response updateSecurityConfig(@FormParam("securityConfig") String securityConfig) throws URISyntaxException, SiteCreationException
	{
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// The input is sanitized before parsing, and malformed JSON makes the JSONObject
			// constructor throw into the catch below.
			securityConfig = sanitize(securityConfig);
			SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
			 if (config == null) {
				 config = new SecurityConfig(null, null); 
			 }
			
			JSONObject o = new JSONObject(securityConfig);
			// The parsed properties are applied to the existing config, or to the empty one,
			// rather than to a new object.
			config.setProperties(o);
			
			SiteManager.getInstance().getSiteSecurityManager().updateSecurityConfig(config);
			
			JSONObject jsonResult = AdminMacros.createOperationSuccessObject();
			jsonResult.put(STRINGS[19], 10);
			jspObject.setObject(jsonResult);
			
			// HTML clients get a 303 See Other redirect, so the jsonResult set above is only
			// rendered for other formats.
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(STRINGS[18])).build();
			}
			return buildResponse(null, new URI(rootUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	@GET
	@Path("/updateIdentityStore")
	public Response getUpdateIdentityStore() throws URISyntaxException
	{
	  JspObject jspObject = baseContext.getJspObject();
	  buildResourceBreadcrumbs();
	  try
	  {
		 SiteManager.getInstance().assertSiteConfigured();
		 if (baseContext.getFormat() == Format.HTML) {
			 SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
			 if (config == null) {
				 config = new SecurityConfig(null, null); 
			 }
			 jspObject.setObject(config);
		 } else {
			 jspObject.setObject(AdminMacros.postOnlyRequest());
		 }
		 
		 jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[25] + STRINGS[24], STRINGS[26]);
		 return buildResponse(null, new URI(identityStoreUri), jspObject).build();
	  } catch (Exception e) {
		jspObject.setObject(e);
		return buildErrorResponse(jspObject).build();
	  }
	}
					
	@POST		
	@Path("/updateIdentityStore")
	public Response updateIdentityStore(@FormParam("userStoreConfig") String userStoreConfig,
			@FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException
	{
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// normalizeStoreConfig may return an empty string, which the checks below turn into a
			// built-in store.
			userStoreConfig = normalizeStoreConfig(userStoreConfig);
			groupStoreConfig = normalizeStoreConfig(groupStoreConfig);
			
			IdentityStoreConfig userConfig = null;
			IdentityStoreConfig groupConfig = null;
			
			SiteSecurityManager sMgr = SiteManager.getInstance().getSiteSecurityManager();
			// Both strings are validated before either is parsed, so nothing is updated unless
			// both pass.
			sMgr.validateIdentityConfig(userStoreConfig);
			sMgr.validateIdentityConfig(groupStoreConfig);
			
			// Null or empty input falls back to a BUILTIN store with null settings; the group
			// config below does the same.
			if (userStoreConfig != null && userStoreConfig.length() > 0) {
				userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
			} else {
				userConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}
			
			if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
				groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
			} else {
				groupConfig = new IdentityStoreConfig(IdentityStoreType.BUILTIN, null, null);
			}
			
			// User and group stores are updated in a single call, only after both configs have
			// been built.
			sMgr.updateIdentityStore(userConfig, groupConfig);
			
			JSONObject jsonResult = AdminMacros.createOperationSuccessObject();
			jsonResult.put(STRINGS[8], 10);
			
			if (baseContext.getFormat() == Format.HTML) {
				return Response.seeOther(new URI(STRINGS[7])).build();
			}
			// Here the result is set only after the HTML check, since the redirect never renders
			// it.
			jspObject.setObject(jsonResult);
			return buildResponse(null, new URI(rootUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	/**
	 * Null or empty input goes straight to sanitize. Otherwise the JSON is parsed and
	 * reserialized; if it equals a fixed string, "" is returned and the caller falls back to a
	 * built-in store.
	 */
	private String normalizeStoreConfig(String storeConfig) {
		if (storeConfig == null || storeConfig.isEmpty()) {
			return sanitize(storeConfig);
		}
		
		JSONObject config = new JSONObject(storeConfig);
		if (config.toString().equals(STRINGS[13])) 
			return "";
		
		// One nested value is taken out before sanitizing and put back afterwards, so it stays unsanitized
		JSONObject props = config.getJSONObject("properties");
		// If the properties key is absent, getJSONObject throws a JSONException, which reaches the
		// caller's catch and becomes an error response.
		if (props.has(STRINGS[11])) {
			String pass = config.getJSONObject(STRINGS[9]).getString(STRINGS[12]);
			config.getJSONObject(STRINGS[14]).remove(STRINGS[10]);
			storeConfig = sanitize(config.toString());
			// The sanitized text is parsed again so the held value can be inserted into the
			// sanitized structure, and the result is reserialized from that object.
			config = new JSONObject(storeConfig);
			JSONObject admin = config.getJSONObject(STRINGS[16]);
			admin.put(STRINGS[17], pass);
			return config.toString();
		}
		
		// Without that key, the original string is sanitized as a whole and not reserialized.
		return sanitize(storeConfig);
	}
	
	@GET
	@Path("/testIdentityStore")
	public Response getTestIdentityStore() throws URISyntaxException
	{
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			if (baseContext.getFormat() == Format.HTML) {
				SecurityConfig config = SiteManager.getInstance().getSiteSecurityManager().getSecurityConfig();
				if (config == null) {
					 config = new SecurityConfig(null, null); 
				}
				jspObject.setObject(config);
			} else {
				jspObject.setObject(AdminMacros.postOnlyRequest());
			}
			
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[34] + STRINGS[35], STRINGS[36]);
			return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
					
	@POST		
	@Path("/testIdentityStore")
	public Response testIdentityStore(@FormParam("userStoreConfig") String userStoreConfig,
			@FormParam("groupStoreConfig") String groupStoreConfig) throws URISyntaxException, SiteCreationException
	{
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// Unlike the update handler, there is no validation here, and null or empty input
			// leaves the config null instead of built-in.
			userStoreConfig = sanitize(userStoreConfig);
			groupStoreConfig = sanitize(groupStoreConfig);
			
			IdentityStoreConfig userConfig = null;
			IdentityStoreConfig groupConfig = null;
			
			if (userStoreConfig != null && userStoreConfig.length() > 0) {
				userConfig = IdentityStoreConfig.fromJSONString(userStoreConfig);
			} 
			
			if (groupStoreConfig != null && groupStoreConfig.length() > 0) {
				groupConfig = IdentityStoreConfig.fromJSONString(groupStoreConfig);
			}
			
			// The group config is passed first and the user config second.
			SiteManager.getInstance().getSiteSecurityManager().testIdentityStore(groupConfig, userConfig);
			jspObject.setObject(AdminMacros.createOperationSuccessObject());
			
			// For HTML, the success object is replaced by a SecurityConfig holding the tested
			// configs so the form shows them again, and two request attributes are set for the
			// view.
			if (baseContext.getFormat() == Format.HTML) {
				buildResourceBreadcrumbs();
				jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[33] + STRINGS[31], STRINGS[27]);
				jspObject.setObject(new SecurityConfig(userConfig, groupConfig));
				httpServletRequest.setAttribute(STRINGS[30], STRINGS[29]);
				httpServletRequest.setAttribute(STRINGS[32], STRINGS[28]);
				return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
			}
			
			// Other formats get the success object set above.
			return buildResponse(null, new URI(testIdentityStoreUri), jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
 
	 @Override
	 public void buildResourceBreadcrumbs()
	 {
		 // Each crumb's key is the context path plus a fixed suffix, and its value is the label;
		 // every GET page calls this before adding its own crumb.
		 baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[23], STRINGS[22]);
		 baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath() + STRINGS[20], STRINGS[21]);
	 }
	 
 }
