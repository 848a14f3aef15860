package com.esri.gw;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.gw.account.GWAccounts;
import com.esri.gw.account.GWInfo;
import com.esri.gw.cache.MemoryCache;
import com.esri.gw.content.GWContent;
import com.esri.gw.logging.GWLogCode;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.security.GWIdentityStoreProviderImpl;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.GWTrustManager;
import com.esri.gw.util.GWMacros;
import com.esri.arcgis.portal.admin.rest.util.RequestUtil;
import com.esri.gw.util.JSONUtil;
import org.json.JSONObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalCacheManager implements GWCacheManager {

	protected GWInfo gwInfo;
	public GWAccounts accounts;
	protected GWEnvironment environment;
	protected GWContent content;
	protected GWTrustManager trustManager;
	protected GWSecurityRequestHandlerPortalImpl securityRequestHandler;
	protected GWIdentityStoreProviderImpl identityStoreProvider;
	protected MemoryCache cache;

	public void clearCache(HttpServletRequest req, HttpServletResponse res, GWRequest gwRequest){

		try {

			GWMacros.throwInvalidFormatHE(gwRequest.getFormat(), GWFormat.json);

			String json = RequestUtil.getParameterIgnoreCase(strings[8], req);

			if (RequestUtil.isEmpty(json)) {

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(false,strings[2]), req, res);

				return;

			}

			JSONObject jsonObj = new JSONObject(json);

			String action = jsonObj.getJSONObject(strings[1]).getString(strings[6]);

			if(! (RequestUtil.isEmpty(action) ) && action.equalsIgnoreCase(strings[9]) ) {

				this.environment.init();

				this.gwInfo.init();

				this.accounts.setPortalHostname(environment.getHostname());

				this.content.setProxyServerBaseUrl(environment.getProxyServerBaseUrl());

				this.content.setProxyServerBaseUrlHttps(environment.getProxyServerBaseHttpsUrl());

				this.trustManager.init();

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(true, null), req, res);

			}

			else if(! (RequestUtil.isEmpty(action) ) && action.equalsIgnoreCase(strings[3]) ) {

				boolean svcDirDisabled = SiteManager.getInstance().getSiteSecurityManager()
					.getSecurityConfig().getProperties().optBoolean(strings[7], false);

				this.environment.init();

				this.environment.setServiceDirectoryDisabled(svcDirDisabled);

				this.securityRequestHandler.init();

				this.trustManager.init();

				this.identityStoreProvider.init();

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(true, null), req, res);

			}

			else if(! (RequestUtil.isEmpty(action) ) && action.equalsIgnoreCase(strings[0]) ) {

				this.identityStoreProvider.init();

				this.securityRequestHandler.init();

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(true, null), req, res);

			}

			else if(! (RequestUtil.isEmpty(action) ) && (action.equalsIgnoreCase(strings[10]) || action.equalsIgnoreCase(strings[4]))) {

				if (cache != null)
					cache.clear();

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(true, null), req, res);

			}

			else {

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(false,strings[5]), req, res);

			}


		} catch (Exception e) {

			PortalLogger.debug(e);

			PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(e.getLocalizedMessage()));

			try {

				JSONUtil.jsonObjectResponse(RequestUtil.successJson(false,strings[5]), req, res);

			} catch (IOException ioe) {

				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(ioe.getLocalizedMessage()));

			} catch (ServletException se) {

				PortalLogger.log(Level.WARNING, GWLogCode.UNABLE_TO_CLEAR_CACHE.params(se.getLocalizedMessage()));

			}


		}

	}

	public GWInfo getGwInfo() {

		return gwInfo;

	}

	public void setGwInfo(GWInfo gwInfo) {

		this.gwInfo = gwInfo;

	}

	public GWAccounts getAccounts() {

		return accounts;

	}

	public void setAccounts(GWAccounts accounts) {

		this.accounts = accounts;

	}

	public GWEnvironment getEnvironment() {

		return environment;

	}

	public void setEnvironment(GWEnvironment environment) {

		this.environment = environment;

	}

	public GWContent getContent() {
		return content;
	}

	public void setContent(GWContent content) {
		this.content = content;
	}

	public GWTrustManager getTrustManager() {
		return trustManager;
	}

	public void setTrustManager(GWTrustManager trustManager) {
		this.trustManager = trustManager;
	}

	public GWSecurityRequestHandlerPortalImpl getSecurityRequestHandler() {
		return securityRequestHandler;
	}

	public void setSecurityRequestHandler(
			GWSecurityRequestHandlerPortalImpl securityRequestHandler) {
		this.securityRequestHandler = securityRequestHandler;
	}

	public GWIdentityStoreProviderImpl getIdentityStoreProvider() {
		return identityStoreProvider;
	}

	public void setIdentityStoreProvider(
			GWIdentityStoreProviderImpl identityStoreProvider) {
		this.identityStoreProvider = identityStoreProvider;
	}

	public void setCache(MemoryCache cache) {
		this.cache = cache;
	}

	// Strings are kept XOR-masked and unmasked once when the class is loaded.
	private static final String[] strings = unmask(new String[] {   "82\u000B\u0059\u0015\":\'>&sA\u007F",
	"=y\r6\u0060",
	"8{\u0000\u0015\u000E\u0003re\u001Aou\u0000i\u0007`\u0004\"{YauM.uH>",
	"2{\r\u0005Y6?n\f-d#,\u0007\"{YdH$dA,",
	"%t@>\u0013",
	"9{A&[v9~\u0018!bF&Q:&|B=yJ8~J$syYmk{YtHA\u007FJ*tO",
	"5iR6\u001D/:=bJ7s\u007F5Q=9re\f!x8",
	"82\u000B\u0059\u0015\":\'>&sA\u007F\u0013&<7m\u001F5\u00036",
	"%zE\\y",
	"5SMm\u001175b;,L\u001F",
	"%zE\\y\u0011\u001E/>\u007F.!yItM+\u007FE8m" });

	private static String[] unmask(String[] masked) {
		int[] key = {55, 84, 10, 72, 54};
		String[] result = new String[masked.length];
		for (int i = 0; i < masked.length; i++) {
			char[] chars = masked[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			}
			result[i] = new String(chars).intern();
		}
		return result;
	}

}
