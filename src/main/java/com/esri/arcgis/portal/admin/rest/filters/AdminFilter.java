/*
 * Wraps each incoming admin request so that its URL, URI, context path, server name and port
 * describe a public base address instead of the container's own, then either redirects the client
 * or passes the wrapped request down the chain. init reads a web context URL once from the site's
 * system properties into gatewayUrl, and doFilter hands it to a new PortalRequestWrapper for every
 * request. The wrapper computes all of its values in its constructor, from the gateway URL when
 * one is set or otherwise from request headers, and its getters only return them. A finally block
 * in doFilter clears the logged user name afterwards.
 */
package com.esri.arcgis.portal.admin.rest.filters;

import com.esri.arcgis.discovery.logging.UserContext;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.SystemManager;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

public class AdminFilter implements Filter {

	/**
	 * Set only by init; stays null when the site is not initialised or reading the property fails,
	 * and then each wrapper builds its base from the request headers instead.
	 */
	private String gatewayUrl = null;

	/**
	 * Strings for doFilter's redirect decision and URL rewriting, decoded once at class load and
	 * used by index.
	 */
	private static final String[] TEXTS = decode(new int[] { 123, 123, 3, 16, 71 },
			"", "", "", "", "", "", "", "", "", "", "");

	/**
	 * Strings for PortalRequestWrapper's URL parsing and header lookups, decoded once at class
	 * load and used by index.
	 */
	private static final String[] WRAPPER_TEXTS = decode(new int[] { 12, 60, 22, 92, 112 },
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "");

	// Decodes a string table with a rotating XOR key
	private static String[] decode(int[] key, String... encoded) {
		String[] decoded = new String[encoded.length];
		// Each entry is processed on its own and the key index restarts at zero for it, so with a
		// five-element key the character at position 7 of any entry is combined with key[2].
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				chars[pos] = (char) (chars[pos] ^ key[pos % key.length]);
			}
			// Interning makes equal decoded entries share one instance.
			decoded[n] = new String(chars).intern();
		}
		return decoded;
	}

	/*
	 * Wraps the request so that URL, URI, context path, host and port reflect
	 * the configured gateway or the forwarding headers
	 */
	public class PortalRequestWrapper extends HttpServletRequestWrapper {
		/**
		 * All fields are filled in the constructor; serverHost and serverPort are set as a side
		 * effect of parseInstance, so serverHost stays null and the port stays 80 when that method
		 * returns early.
		 */
		String gatewayBase = null;
		String requestUrl = null;
		String requestUri = null;
		String instance = null;
		String baseUrl = null;
		String contextPath = null;
		String requestPath = null;
		int serverPort = 80;
		String serverHost = null;
		String gatewayUrl = null;

		public PortalRequestWrapper(HttpServletRequest request, String gatewayUrl) {
			super(request);

			this.gatewayUrl = gatewayUrl;
			// A non-empty gateway URL takes precedence over every header-based rule in
			// resolveBaseUrl.
			if (gatewayUrl != null && (!gatewayUrl.isEmpty())) {
				int gatewayPos = gatewayUrl.indexOf(WRAPPER_TEXTS[34]);
				if (gatewayPos > 0) {
					// The three characters starting at gatewayPos and everything before them are
					// replaced by the incoming request's scheme plus a separator, so the result
					// keeps the client's scheme with the gateway's host and path.
					gatewayBase = request.getScheme() + WRAPPER_TEXTS[32] + gatewayUrl.substring(gatewayPos + 3);
				} else {
					gatewayBase = gatewayUrl;
				}
			} else {
				gatewayBase = resolveBaseUrl(request);
			}
			

			// Must run before any getter is used, because it also fills serverHost and serverPort.
			instance = parseInstance(gatewayBase);
			if (instance == null) {
				instance = "";
			}

			baseUrl = gatewayBase + "/portaladmin";

			try {
				// replace removes every occurrence of the context path, not only the leading one;
				// for example, URI /arcgis/portaladmin/users with context path /arcgis/portaladmin
				// leaves /users.
				requestPath = (URLDecoder.decode(request.getRequestURI(), "UTF-8")
						.replace(request.getContextPath(), ""));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			requestUrl = baseUrl + requestPath;
			if (requestUrl.lastIndexOf("") == requestUrl.length() - 1) {
				requestUrl = requestUrl.substring(0, requestUrl.lastIndexOf(""));
			}
			try {
				// For instance arcgis the context path becomes /arcgis/portaladmin; an empty
				// instance gives an empty context path.
				if (instance == null || instance.isEmpty()) {
					contextPath = "";
				} else {
					contextPath = "/" + instance + "/portaladmin";
				}
			} catch (java.lang.RuntimeException e) {
				throw e;
			}
			// Following the example above, requestUri becomes /arcgis/portaladmin/users.
			requestUri = contextPath + requestPath;
		}

		@Override
		public String getContextPath() {
			return contextPath;
		}

		@Override
		public StringBuffer getRequestURL() {
			return new StringBuffer(requestUrl);
		}

		@Override
		public int getServerPort() {
			return serverPort;
		}
		
		public String getRemoteHost() {
			return super.getRemoteHost();
		}

		@Override
		public String getRequestURI() {
			return requestUri;
		}

		@Override
		public String getServerName() {
			return serverHost;
		}

		// Reads host and port from the base URL and returns the first path segment
		private String parseInstance(String baseUrl) {
			int pos = baseUrl.indexOf("//") ;
			if (pos == -1)
				return null;
			int slashPos = baseUrl.indexOf('/', pos + 2);
			if (slashPos == -1) {
				return null;
			}
			String host = baseUrl.substring(pos + 2, slashPos);
			// the port follows the last colon, outside an IPv6 address's brackets
			int colonPos = host.lastIndexOf(':');
			// The colon must come after any closing bracket and be followed by one to five digits,
			// so [::1] alone yields no port and falls through to the scheme default.
			if (colonPos > host.lastIndexOf(']') && host.substring(colonPos + 1).matches("[0-9]{1,5}")) {
				serverHost = host.substring(0, colonPos);
				serverPort = Integer.parseInt(host.substring(colonPos + 1));
			} else {
				serverHost = host;
				// The prefix check is case-sensitive, so only a base starting with lowercase
				// https: gets 443.
				if (!baseUrl.startsWith("https:"))
					serverPort = 80;
				else
					serverPort = 443;
			}
			int instancePos = slashPos + 1;
			int instanceEnd;
			instanceEnd = baseUrl.indexOf('/', instancePos);
			if (instanceEnd == -1) {
				instanceEnd = baseUrl.length();
			}
			return baseUrl.substring(instancePos, instanceEnd);
		}

		// Builds the base URL from the request headers, falling back to the request URL
		private String resolveBaseUrl(HttpServletRequest request) {
			String baseUrl = "";
			// The two header flags pick the strategy: with the first header, the host header is
			// swapped into the request URL; with only the second, that header's value is used as
			// is; with neither, the fallback below applies.
			boolean hasFirstHeader = request.getHeader(WRAPPER_TEXTS[11]) != null;
			boolean hasSecondHeader = request.getHeader(WRAPPER_TEXTS[10]) != null;
			if (hasFirstHeader) {

				String host = request.getHeader(WRAPPER_TEXTS[28]);
				if (host != null && host.length() > 0) {
					if (host.indexOf("") > 0) {
						host = host.split("")[0].trim();
					}

					String serverName = request.getServerName();
					// Replaces the container's server name and port in the request URL with the
					// forwarded host, then cuts the result at a lowercase marker found after the
					// host part.
					baseUrl = request.getRequestURL().toString()
							.replaceFirst(WRAPPER_TEXTS[26] + serverName + WRAPPER_TEXTS[25] + serverName
									+ "" + request.getServerPort() + WRAPPER_TEXTS[7], WRAPPER_TEXTS[15] + host + "");
					
					int firstIndex = (baseUrl).indexOf(WRAPPER_TEXTS[2]);
					int thirdIndex = baseUrl.indexOf('/', firstIndex + 2);					
					int lastIndex = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER)
							.indexOf(WRAPPER_TEXTS[22], thirdIndex + 1);
					if (lastIndex > 0) {
						baseUrl = baseUrl.substring(0, lastIndex);
						String domainName = null;
						try {
							// Reads the system properties afresh on each call rather than using
							// the value cached by init; when both prefixes match, the later
							// check's substring wins.
							if (AdminFilter.this.readGatewayUrl() != null && AdminFilter.this.readGatewayUrl().toLowerCase().startsWith(WRAPPER_TEXTS[17])) {
								domainName = AdminFilter.this.readGatewayUrl().substring(8);
							}
							if (AdminFilter.this.readGatewayUrl() != null && AdminFilter.this.readGatewayUrl().toLowerCase().startsWith(WRAPPER_TEXTS[3])) {
								domainName = AdminFilter.this.readGatewayUrl().substring(7);
							}
						} catch (RuntimeException e) {
							throw e;
						}
						if (domainName != null && domainName.indexOf("") > 0) {
							String domName = domainName.substring(domainName.indexOf("") + 1);
							int homePageIndex = baseUrl.indexOf("", baseUrl.indexOf(WRAPPER_TEXTS[18])
									+ WRAPPER_TEXTS[27].length());
							baseUrl = baseUrl.substring(0, homePageIndex) + "" + domName;
						}
					}
				} else if (hasSecondHeader) {

					String headerValue = request.getHeader(WRAPPER_TEXTS[30]);
					String suffix = headerValue.substring(headerValue.indexOf("",
							headerValue.indexOf(WRAPPER_TEXTS[14]) + WRAPPER_TEXTS[20].length()));
					int lastPos = baseUrl.indexOf("", (baseUrl.indexOf(WRAPPER_TEXTS[23])
							+ WRAPPER_TEXTS[8].length()));

					baseUrl = baseUrl.substring(0, lastPos) + suffix;
				}

			} else if (hasSecondHeader) {

				// This reads a different header index from the one whose presence was tested
				// above.
				baseUrl = request.getHeader(WRAPPER_TEXTS[13]);
			}
			if (baseUrl.equals("")) {
				// Still empty after the header rules: use another header if it starts with one of
				// two accepted prefixes, otherwise rebuild from the request URL.
				baseUrl = request.getHeader(WRAPPER_TEXTS[16]);
				if (baseUrl == null
						|| 
								(!(baseUrl.toLowerCase().startsWith(WRAPPER_TEXTS[21]) || baseUrl
										.toLowerCase().startsWith(WRAPPER_TEXTS[12])))) {
					
					String context = request.getContextPath();
					context = StringUtil.normalize(context, StringUtil.NormalizationType.LOWER)
							.replace(WRAPPER_TEXTS[29], "");

					// split treats the context path as a regular expression and keeps the part
					// before its first match, then the lowercased context with a marker removed is
					// appended.
					baseUrl = request.getRequestURL().toString().split(request.getContextPath())[0];
					baseUrl += context;
				} else {
					int firstIndex = baseUrl.indexOf('/',
							(baseUrl.indexOf(WRAPPER_TEXTS[6]) + 2));
					int lastIndex = StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER)
							.indexOf(WRAPPER_TEXTS[19], firstIndex + 1);
					if (lastIndex > 0) {
						baseUrl = baseUrl.substring(0, lastIndex);
					}

				}
			}

			String configuredUrl = request.getHeader(WRAPPER_TEXTS[5]);
			if (configuredUrl != null) {
				if (!StringUtil.normalize(baseUrl, StringUtil.NormalizationType.LOWER)
						.startsWith(StringUtil.normalize(configuredUrl, StringUtil.NormalizationType.LOWER))) {
					int hostPos = baseUrl.indexOf(':');
					if (hostPos != -1) {
						baseUrl = configuredUrl + baseUrl.substring(hostPos);
					}
				}
			}
			String nemaId = request.getHeader(WRAPPER_TEXTS[31]);
			if (nemaId != null) {
				String host = null;
				String defaultHost = null;
				int start = baseUrl.indexOf(WRAPPER_TEXTS[4]);
				// The host is taken from just after the marker to the next delimiter; any port is
				// dropped and the header value appended, then two more strings are removed from
				// the whole URL.
				host = baseUrl.substring(start + 2, baseUrl.indexOf("", start + 2));
				int index = host.indexOf(':');
				if (index > -1) {
					defaultHost = host.substring(0, index) + "" + nemaId;
				} else {
					defaultHost = host + "" + nemaId;
				}
				baseUrl = baseUrl.replace(host, defaultHost).replace(WRAPPER_TEXTS[9], "")
						.replace(WRAPPER_TEXTS[24], "");
			}
			if (baseUrl.endsWith("")) {
				baseUrl = baseUrl.substring(0, baseUrl.lastIndexOf('/'));
			}
			return baseUrl;
		}
	}

	private String readGatewayUrl() {
		// Returns null when the property is absent; each call looks it up again.
		SystemManager sysMan = SiteManager.getInstance().getSystemManager();
		if (sysMan.getSystemProperties().has("WebContextURL")) {
			return sysMan.getSystemProperties().getString("WebContextURL");
		}
		return null;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {

			// A new wrapper per request; the chain below receives the wrapped request, so
			// downstream code sees the rewritten URL, URI and port.
			HttpServletRequest httpRequest = new PortalRequestWrapper((HttpServletRequest) request, gatewayUrl);

			HttpServletResponse httpResponse = (HttpServletResponse) response;
			String destUrl = httpRequest.getRequestURL().toString();
			if (httpRequest.getQueryString() != null) {
				destUrl += "" + httpRequest.getQueryString();
			}
			boolean skipRedirect = true;
			try {
				// No redirect when the scheme matches one string case-insensitively or the decoded
				// request path contains another.
				skipRedirect = httpRequest.getScheme().equalsIgnoreCase(TEXTS[5])
						|| ((PortalRequestWrapper) httpRequest).requestPath != null
								&& ((PortalRequestWrapper) httpRequest).requestPath.contains(TEXTS[4]);
			} catch (Exception e) {
				throw e;
			}
			// The port here comes from the wrapper's base URL, not from the container; only 80 and
			// 7080 trigger a rewrite and redirect, and any other port continues down the chain.
			if (!skipRedirect && httpRequest.getServerPort() == 80) {
				destUrl = destUrl.replace(TEXTS[2], TEXTS[3]);
				httpResponse.sendRedirect(destUrl);

			} else if (!skipRedirect && httpRequest.getServerPort() == 7080) {
				destUrl = destUrl.replace(TEXTS[7], TEXTS[8]).replace(
						TEXTS[1], TEXTS[6]);

				httpResponse.sendRedirect(destUrl);
			} else {
				// Pass down the filters
				chain.doFilter(httpRequest, httpResponse);
			}
		} finally {
			try {
				// Clears the user name so a pooled request thread does not carry it into the next
				// request; any failure here is ignored.
				UserContext.setUserName("");
			} catch (Exception ex) {
			}
		}
	}

	@Override
	public void init(FilterConfig fConfig) throws ServletException {
		try {
			SiteManager siteMan = SiteManager.getInstance();
			// The property is read only once the site is initialised; any exception, including the
			// one rethrown below, is swallowed by the outer catch, leaving gatewayUrl null.
			if (siteMan.isSiteInitialized()) {
				SystemProperties props = siteMan.getSystemManager().getSystemProperties();
				try {
					if (props != null)
						gatewayUrl = props.getString("WebContextURL");
				} catch (Exception e) {
					throw e;
				}
			}
		} catch (Exception e) {
		}

	}

}
