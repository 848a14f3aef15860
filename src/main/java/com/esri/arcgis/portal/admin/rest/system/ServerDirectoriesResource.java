/*
 * Serves the admin REST endpoints that list, show, register and edit server directories through
 * the site manager's system manager. Each handler takes the request's JspObject, adds breadcrumbs,
 * stores the model object and builds a response with a view-control URI. Any exception is stored
 * on the same JspObject and turned into an error response. Registering also stops the server
 * asynchronously once the directory is stored. Every URL and label is read from a static table
 * that is filled when the class loads, before any instance field reads it.
 */
package com.esri.arcgis.portal.admin.rest.system;

import org.json.JSONObject;
import com.esri.arcgis.portal.admin.core.site.SiteCreationException;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryInfos;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.rest.AdminBaseResource;
import com.esri.arcgis.portal.admin.rest.ResourceNotFoundException;
import com.esri.arcgis.portal.admin.rest.util.AdminMacros;
import com.esri.arcgis.portal.util.TomcatController;
import com.esri.commons.web.rest.Format;
import com.esri.commons.web.rest.JspObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/*
 * List/Register/Edit Server Directories
 */
@Path("/system/directories")
public class ServerDirectoriesResource extends AdminBaseResource {
	
	/*
	 * View Controls URL
	 */
	private String listUrl = strings[6];
	/**
	 * These instance initializers can index the static table because static initialization
	 * finishes before any instance is built.
	 */
	private String registerUrl = strings[7];
	private String directoryUrl = strings[5];
	private String editUrl = strings[4];

	/*
	 * Get all ServerDirectories
	 */
	@GET
	public Response getRoot() throws URISyntaxException {
		// The same JspObject carries breadcrumbs, the model and, on failure, the exception, so the
		// error response reuses whatever was already put on it.
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			// When no site is configured this throws, the catch stores the exception and no
			// directories are read.
			SiteManager.getInstance().assertSiteConfigured();
			ServerDirectory[] dirs = SiteManager.getInstance().getSystemManager().getAllServerDirectories();
			// The array is wrapped as a list under the key "directories" for the list view.
			jspObject.setObject(new ServerDirectoryInfos(Arrays.asList(dirs), "directories"));
			URI viewControl = new URI(listUrl);
			return buildResponse(null, viewControl, jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	/*
	 * Get Register Server Directory View Control
	 */
	@GET
	@Path("/register")
	public Response getRegisterDirectory() throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// On the register view's success path this marker object is the model the view gets.
			jspObject.setObject(AdminMacros.postOnlyRequest());
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[12]+strings[14], strings[13]);
			URI viewControl = new URI(registerUrl);
			// Unlike the list and detail views, this form view and the edit view pass an empty
			// entity tag to the response builder.
			return buildResponse(new EntityTag(""), viewControl, jspObject).build();
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}
	
	/*
	 * Register ServerDirectories
	 */
	@POST
	@Path("/register")
	public Response registerDirectory(
			@FormParam("name") String name,
			@FormParam("physicalPath") String physicalPath,
			@FormParam("directoryType") String directoryType,
			@FormParam("description") String description) throws URISyntaxException, SiteCreationException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// All four form fields are sanitized before any of them is used to build the
			// directory.
			name = sanitize(name);
			physicalPath = sanitize(physicalPath);
			directoryType = sanitize(directoryType);
			description = sanitize(description);
			// A null or unknown type name makes valueOf throw, which lands in the catch and yields
			// an error response.
			ServerDirectory dir = new ServerDirectory(name, physicalPath, ServerDirectoryType.valueOf(directoryType));
			dir.setDescription(description);
			// Only after a successful registration is an asynchronous server stop requested, so a
			// failed registration leaves the server running.
			SiteManager.getInstance().getSystemManager().registerServerDirectory(dir);
			(new TomcatController()).stopServerAynchronously(10000L);
			JSONObject object = AdminMacros.createOperationSuccessObject();
			// The success object gets one extra numeric entry before it becomes the model for
			// non-HTML clients.
			object.put(strings[16], 10);
			jspObject.setObject(object);
			// HTML clients are redirected with 303 See Other, while other formats get the success
			// object rendered through the list view.
			if (baseContext.getFormat() == Format.HTML)
				return Response.seeOther(new URI(strings[15])).build();
			else {
				URI viewControl = new URI(listUrl);
				return buildResponse(null, viewControl, jspObject).build();
			}
		} catch (Exception e) {
			jspObject.setObject(e);
			return buildErrorResponse(jspObject).build();
		}
	}

	/*
	 * View Single ServerDirectory
	 */
	@GET
	@Path("/{name}")
	public Response getDirectory(
			@PathParam("name") String name) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			// Lookup is by the raw path name; a null result becomes ResourceNotFoundException just
			// below.
			ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
			try {
				if (directory == null)
					throw new ResourceNotFoundException();
			} catch (Exception runtimeException) {
				throw runtimeException;
			}
			jspObject.setObject(directory);
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[2]+name, name);
			URI viewControl = new URI(directoryUrl);
			return buildResponse(null, viewControl, jspObject).build();
		} catch (Exception exception) {
			jspObject.setObject(exception);
		}
		// Only reached after the catch has stored the exception, because the success path returns
		// inside the try.
		return buildErrorResponse(jspObject).build();
	}

	/*
	 * View Edit ServerDirectory
	 */
	@GET
	@Path("/{name}/edit")
	public Response getEditDirectory(
			@PathParam("name") String name) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		buildResourceBreadcrumbs();
		try {
			// The post-only marker is replaced by the directory once the lookup succeeds, so it
			// stays as the model only if the code fails after this line.
			jspObject.setObject(AdminMacros.postOnlyRequest());
			ServerDirectory directory = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
			try {
				if (directory == null)
					throw new ResourceNotFoundException();
			} catch (Exception runtimeException) {
				throw runtimeException;
			}
			jspObject.setObject(directory);
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[17]+name, name);
			// A second breadcrumb for the edit step is added after the one for the directory
			// itself, so the trail reads directory then edit.
			jspObject.getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[20]+name+""+strings[19], strings[18]);
			URI viewControl = new URI(editUrl);
			return buildResponse(new EntityTag(""), viewControl, jspObject).build();
		} catch (Exception exception) {
			jspObject.setObject(exception);
		}
		return buildErrorResponse(jspObject).build();
	}

	/*
	 * Edit ServerDirectory
	 */
	@POST
	@Path("/{name}/edit")
	public Response editDirectory(
			@PathParam("name") String name,
			@FormParam("physicalPath") String physicalPath,
			@FormParam("description") String description) throws URISyntaxException {
		JspObject jspObject = baseContext.getJspObject();
		try {
			SiteManager.getInstance().assertSiteConfigured();
			physicalPath = sanitize(physicalPath);
			description = sanitize(description);
			// The name in the path is not sanitized, unlike the two form fields.
			ServerDirectory dir = SiteManager.getInstance().getSystemManager().getServerDirectory(name);
			try {
			if (dir == null)
				throw new ResourceNotFoundException();
			} catch (Exception runtimeException) {
				throw runtimeException;
			}
			try {
				// The physical path is always overwritten, even when the form sends it empty.
				dir.setDirectoryPath(physicalPath);
				// A null or empty description keeps the stored one; for example, posting
				// description "" leaves the old text in place.
				if (description != null && !description.isEmpty())
					dir.setDescription(description);
			} catch (Exception runtimeException) {
				throw runtimeException;
			}
			// The changed object is saved only after both setters succeed.
			SiteManager.getInstance().getSystemManager().editDirectory(dir);
			JSONObject object = AdminMacros.createOperationSuccessObject();
			object.put(strings[1], 10);
			jspObject.setObject(object);
			// The HTML redirect and JSON rendering mirror registerDirectory, without stopping the
			// server.
			if (baseContext.getFormat() == Format.HTML)
				return Response.seeOther(new URI(strings[0])).build();
			else {
				URI viewControl = new URI(listUrl);
				return buildResponse(null, viewControl, jspObject).build();
			}
		} catch (Exception exception) {
			jspObject.setObject(exception);
		}
		return buildErrorResponse(jspObject).build();
	}
	
	@Override
	public void buildResourceBreadcrumbs() {
		// Two fixed root crumbs are inserted before any handler adds its own, which keeps the
		// trail in root-first order.
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[8], strings[9]);
		baseContext.getJspObject().getBreadcrumbs().put(httpServletRequest.getContextPath()+strings[11], strings[10]);
	}
	
	private static final String[] strings;

	/*
	 * Strings are stored XOR-obfuscated and decoded at class load
	 */
	static {
		// The array holds twenty-one entries, matching the decoded array, so every index from 0 to
		// 20 is filled.
		String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", ""
		};
		String[] decoded = new String[21];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		strings = decoded;
	}

	/**
	 * Reverses the character transform with a key chosen by position modulo 5; since XOR is its
	 * own inverse, applying it twice returns the input.
	 */
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// Keys repeat every five characters; for example, index 7 gives 7 % 5 = 2 and so uses
			// key 30.
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 109;
				break;
			case 2:
				key = 30;
				break;
			case 3:
				key = 95;
				break;
			default:
				key = 12;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal decoded values share one String instance.
		return new String(chars).intern();
	}
	
}
