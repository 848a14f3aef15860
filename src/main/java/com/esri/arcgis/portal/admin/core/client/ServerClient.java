/*
 * Sends HTTP requests to a server's token, info, self, security configuration, data item, license,
 * site mode and role endpoints, and turns the JSON replies into typed objects or simple results.
 * Most methods join a caller-supplied base URL with a relative path constant through normalizeUrl.
 * They add a token and f=json plus a Referer header taken from an AccessInfo, then send the
 * request through HttpClient. The body is read into a JSONObject and passed to
 * HttpClient.assertResponseSuccess before any field is used. generateToken builds the AccessInfo
 * that the token-based calls need, so it runs before them; getServerRestInfo needs no token. The
 * class keeps no mutable instance state, so one instance can serve calls for different servers.
 */
package com.esri.arcgis.portal.admin.core.client;

import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerClient {
    /* rest endpoints */
    public static final String GENERATE_TOKEN_URL = "tokens/generateToken";
    /**
     * REST_INFO_URL and ADMIN_INFO_URL share the value "info"; which document comes back depends
     * only on the base URL the caller passes.
     */
    public static final String REST_INFO_URL = "info";
    public static final String REST_SELF_URL = "rest/self";
    public static final String ADMIN_INFO_URL = "info";
    public static final String ADMIN_SITE_MODE_URL = "mode";
    public static final String PUBLISHING_TOOL_STATUS_URL = "services/System/PublishingTools.GPServer/status";
    /**
     * Begins with "admin/", so it resolves to serverUrl + "/admin/security/config", whereas
     * CHANGE_SERVER_ROLE has no such prefix and is joined to the admin URL passed to
     * changeServerRole.
     */
    public static final String SECURITY_CONFIG_URL = "admin/security/config";
    public static final String SECURITY_CONFIG_UPDATE_URL = "admin/security/config/update";
    public static final String CHANGE_SERVER_ROLE = "security/config/changeServerRole";
    public static final String FIND_ITEMS_URL = "data/findItems";
    public static final String VALIDATE_ITEM_URL = "data/validateDataItem";
    public static final String LICENSES_URL = "system/licenses";
    public static final String UPDATE_PORTAL_PROPERTIES = "admin/security/config/updatePortalProperties";

    /**
     * Feature names that validateLicense accepts; a single match in the licenses reply is enough
     * for it to return true.
     */
    public static final List<String> HOSTING_SERVER_LICENSES = Arrays.asList("svrenterprisestd", "svrenterpriseadv");

    /**
     * Built once when the class loads, from the default log, etc and stats directories found by
     * PathLocator.
     */
    private static Logger LOGGER = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(),
            PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

    /**
     * Generates a server token.
     *
     * @param serverUrl - server url
     * @param user - username
     * @param password - password
     */
    public AccessInfo generateToken(String serverUrl, String user, String password) throws Exception {
        // Fixes the expiration at 60, which reaches the endpoint as the string "60".
        return generateToken(serverUrl, user, password, 60L);
    }

    /**
     * Generates a server token using user credentials.
     *
     * @param serverUrl server url
     * @param user the user name
     * @param password the password
     * @param expiration token expiration
     * @throws Exception
     */
    public AccessInfo generateToken(String serverUrl, String user, String password, long expiration) throws Exception {
        // Credentials go as form parameters. The same DefaultReferer.value is stored in the
        // returned AccessInfo, so later calls send the referer that the token was issued for.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("username", user);
        parameters.put("password", password);
        parameters.put("referer", DefaultReferer.value);
        parameters.put("expiration", String.valueOf(expiration));
        parameters.put("f", "json");

        String generateTokenUrl = normalizeUrl(serverUrl) + GENERATE_TOKEN_URL;
        try {
            // Posts with no extra headers and reads the whole body into a string; a body that is
            // not a JSON object makes the JSONObject constructor throw, and the generic catch
            // below wraps that.
            String res = StreamUtil.readStringFromStream(HttpClient.post(generateTokenUrl, parameters, null));
            JSONObject obj = new JSONObject(res);
            // Only an embedded error with code 401 becomes a BadRequestException with the
            // invalid-credentials message. Its details array holds the error's own message first,
            // then its details; one detail gives a two-element array. Errors with other codes go
            // on to assertResponseSuccess. Because this throw is inside the try, it reaches the
            // caller unwrapped only if BadRequestException is an HttpException; otherwise the
            // generic catch wraps it.
            HttpException e = HttpClient.getHttpException(obj);
            if (e != null && e.getErrorCode() == 401) {
                List<String> details = new ArrayList<>();
                details.add(e.getMessage());
                details.addAll(e.getDetails());
                throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), e.getCause(), details.toArray(new String[details.size()]));
            }

            // Runs before "token" is read. If the body has no "token" key, getString throws a
            // JSONException, which the generic catch turns into the failed-token message.
            HttpClient.assertResponseSuccess(obj, generateTokenUrl);

            // build access info from the token
            AccessInfo accessInfo = new AccessInfo()
                    .setReferer(DefaultReferer.value)
                    .setToken(obj.getString("token"));

            // The returned AccessInfo carries only referer and token; the expiration is not
            // recorded, so callers cannot tell from it when the token lapses.
            return accessInfo;
        } catch (HttpException e) {
            // HttpException passes through unchanged so callers can still read its error code.
            throw e;
        } catch (Exception e) {
            // Every other failure, such as a parse error, a missing token or a failed post, is
            // wrapped with a message naming the server URL and user, and the cause is kept.
            throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(serverUrl, user, e.getLocalizedMessage()), e);
        }
    }

    /**
     * Gets the server REST self document information.
     *
     * @param serverUrl server REST URL
     * @param accessInfo server accessInfo information
     */
    public ServerRestSelfJson getServerRestSelf(String serverUrl, AccessInfo accessInfo) throws Exception {
        // Standard pattern for the token-based GETs: token and f=json as parameters, the caller's
        // referer as header, stream closed in finally.
        ServerRestSelfJson serverRestSelfJson;
        InputStream res = null;
        try {
            String restSelfUrl = normalizeUrl(serverUrl) + REST_SELF_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            res = HttpClient.get(restSelfUrl, parameters, headers);

            // Turns a null stream from HttpClient.get into an exception naming the URL, so this
            // method either returns an object or throws and never returns null.
            if (res == null)
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(restSelfUrl));

            // Reads the full body so it can be parsed; the parse below fails if the body is not a
            // JSON object.
            String resJson = StreamUtil.readStringFromStream(res);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, restSelfUrl);
            // The checked JSONObject is turned back into text because ServerRestSelfJson is built
            // from a JSON string.
            serverRestSelfJson = new ServerRestSelfJson(obj.toString());
        } finally {
            // Closes on both success and failure; an IOException from close is dropped so it
            // cannot replace the exception already in flight.
            if (res != null) try { res.close(); } catch (IOException ignored) {}
        }
        return serverRestSelfJson;
    }

    /**
     * Gets the server security configuration information.
     *
     * @param serverUrl server REST URL
     * @param accessInfo server accessInfo information
     */
    public ServerSecurityConfigJson getSecurityConfig(String serverUrl, AccessInfo accessInfo) throws Exception {
        // Same flow as getServerRestSelf, aimed at the security configuration path under the given
        // base.
        ServerSecurityConfigJson config;
        InputStream res = null;
        try {
            String securityConfigUrl = normalizeUrl(serverUrl) + SECURITY_CONFIG_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            res = HttpClient.get(securityConfigUrl, parameters, headers);

            if (res == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(securityConfigUrl));
            }

            String resJson = StreamUtil.readStringFromStream(res);
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, securityConfigUrl);
            // Wraps the validated reply for the caller; the raw JSONObject is not kept.
            config = new ServerSecurityConfigJson(obj.toString());
        } finally {
            if(res != null) try { res.close(); } catch (IOException ignored) {}
        }
        return config;
    }

    /**
     * Gets the server REST info document information.
     *
     * @param serverRestUrl server REST URL
     */
    public ServerRestInfoJson getServerRestInfo(String serverRestUrl) throws Exception {
        // Needs no AccessInfo: no token is sent and the referer is DefaultReferer.value, so this
        // can run before any token exists.
        ServerRestInfoJson serverRestInfoJson;
        InputStream res = null;
        try {
            String restInfoUrl = normalizeUrl(serverRestUrl) + REST_INFO_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", DefaultReferer.value);

            res = HttpClient.get(restInfoUrl, parameters, headers);

            if (res == null)
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(restInfoUrl));

            String resJson = StreamUtil.readStringFromStream(res);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, restInfoUrl);
            // Returns only after assertResponseSuccess has accepted the reply, so a wrapped error
            // body never reaches the caller as a result.
            serverRestInfoJson = new ServerRestInfoJson(obj.toString());
        } finally {
            if (res != null) try { res.close(); } catch (IOException ignored) {}
        }
        return serverRestInfoJson;
    }

    /**
     * Gets the server admin information.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public ServerAdminInfoJson getServerAdminInfo(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Same flow as getServerRestSelf against the "info" path of an admin base URL.
        ServerAdminInfoJson serverAdminInfoJson;
        InputStream res = null;
        try {
            String adminInfoUrl = normalizeUrl(serverAdminUrl) + ADMIN_INFO_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            res = HttpClient.get(adminInfoUrl, parameters, headers);

            if (res == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(adminInfoUrl));
            }

            String resJson = StreamUtil.readStringFromStream(res);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, adminInfoUrl);
            serverAdminInfoJson = new ServerAdminInfoJson(obj.toString());
        } finally {
            if (res != null) try { res.close(); } catch (IOException ignored) {}
        }

        // The method either returns a wrapped info object or throws; a null stream is reported as
        // an exception.
        return serverAdminInfoJson;
    }

    /**
     * Finds all the server managed data items.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public List<ServerDataItemJson> getManagedDataItems(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // The filter "managed=true" is merged into the find-items query by getDataItems.
        Map<String, String> criteria = new HashMap<>();
        criteria.put("managed", "true");
        return getDataItems(serverAdminUrl, accessInfo, criteria);
    }

    /**
     * Finds all the server folder type data items.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public List<ServerDataItemJson> getFolderTypeDataItems(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        Map<String, String> criteria = new HashMap<>();
        // The type filter uses the enum constant's toString, which for an enum is its name unless
        // ServerDataItemJson overrides it.
        criteria.put("types", ServerDataItemJson.ItemType.folder.toString());
        return getDataItems(serverAdminUrl, accessInfo, criteria);
    }

    /**
     * Finds all the server cloud store type data items.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     * @return List<ServerDataItemJson>
     */
    public List<ServerDataItemJson> getCloudStoreTypeDataItems(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Same as getFolderTypeDataItems with the cloudStore type as the filter.
        Map<String, String> criteria = new HashMap<>();
        criteria.put("types", ServerDataItemJson.ItemType.cloudStore.toString());
        return getDataItems(serverAdminUrl, accessInfo, criteria);
    }

    /**
     * Finds all the server raster data store type data items.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     * @return List<ServerDataItemJson>
     */
    public List<ServerDataItemJson> getRasterStoreTypeDataItems(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Same as getFolderTypeDataItems with the rasterStore type as the filter.
        Map<String, String> criteria = new HashMap<>();
        criteria.put("types", ServerDataItemJson.ItemType.rasterStore.toString());
        return getDataItems(serverAdminUrl, accessInfo, criteria);
    }

    /**
     * Finds data items.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     * @param addCriteria add criteria parameters
     */
    public List<ServerDataItemJson> getDataItems(String serverAdminUrl, AccessInfo accessInfo, Map<String, String> addCriteria) throws Exception {
        // The result list starts empty, so a reply with an empty "items" array gives an empty list
        // rather than null.
        InputStream res = null;
        List<ServerDataItemJson> dataItems = new ArrayList<>();
        try {
            String findItemsUrl = normalizeUrl(serverAdminUrl) + FIND_ITEMS_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            // Criteria go in after the token, so a criteria entry named "token" would replace it;
            // addCriteria may be null, and then only token and f are sent.
            if (addCriteria != null) {
                parameters.putAll(addCriteria);
            }
            // Put last, so f is always json whatever the criteria hold.
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            res = HttpClient.get(findItemsUrl, parameters, headers);

            if (res == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(findItemsUrl));
            }

            String resJson = StreamUtil.readStringFromStream(res);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, findItemsUrl);

            // getJSONArray throws a JSONException if "items" is missing. Each element is turned
            // back into text and parsed into its own ServerDataItemJson, keeping the server's
            // order.
            JSONArray items = obj.getJSONArray("items");
            for (int j = 0; j<items.length(); j++)
                dataItems.add(new ServerDataItemJson(obj.getJSONArray("items").getJSONObject(j).toString()));

        } finally {
            if (res != null) try { res.close(); } catch (IOException ignored) {}
        }
        return dataItems;
    }

    /**
     * Finds the Enterprise Geodatabase server managed data item.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public ServerDataItemJson getEgdbManagedDataItem(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Returns the first managed item whose type equals the egdb constant's string, or null
        // when there is none; only one request is made.
        ServerDataItemJson dataItem = null;
        List<ServerDataItemJson> dataItems = getManagedDataItems(serverAdminUrl, accessInfo);

        for (ServerDataItemJson j : dataItems) if (j.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
            dataItem = j;
            break;
        }
        return dataItem;
    }

    /**
     * Finds the ArcGIS Data Store managed data item.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public ServerDataItemJson getArcGISDataStoreManagedDataItem(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Narrower than getEgdbManagedDataItem: the type must be egdb and the provider must match
        // the literal exactly, case included. The first match wins and the method returns null if
        // none fit.
        ServerDataItemJson dataItem = null;
        List<ServerDataItemJson> dataItems = getManagedDataItems(serverAdminUrl, accessInfo);

        for (ServerDataItemJson j : dataItems) {
            if (j.getType().equals(ServerDataItemJson.ItemType.egdb.toString()))
                if(j.getProvider().equals("ArcGIS Data Store")) {
                    dataItem = j;
                    break;
                }
        }
        return dataItem;
    }

    /**
     * Finds the spatiotemporal data store managed data item.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Three checks in order: type nosql, the same provider literal, and info's dsFeature equal
        // to the spatioTemporal constant. Only an item passing all three is returned; otherwise
        // the result is null.
        ServerDataItemJson dataItem = null;
        List<ServerDataItemJson> dataItems = getManagedDataItems(serverAdminUrl, accessInfo);

        for (ServerDataItemJson j : dataItems) {
            if (j.getType().equals(ServerDataItemJson.ItemType.nosql.toString()))
                if(j.getProvider().equals("ArcGIS Data Store")) {
                    if(j.getInfo().getDsFeature().equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString())) {
                        dataItem = j;
                        break;
                    }
                }
        }
        return dataItem;
    }

    /**
     * Gets the server site mode.
     *
     * @param serverAdminUrl server url
     * @param accessInfo server accessInfo information
     * @return ServerSiteModeJson
     */
    public ServerSiteModeJson getSiteMode(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // The shared GET helper returns the validated reply, which is turned back into text for
        // ServerSiteModeJson.
        JSONObject json = getJsonResponse(normalizeUrl(serverAdminUrl) + ADMIN_SITE_MODE_URL, accessInfo);
        return new ServerSiteModeJson(json.toString());
    }

    /**
     * Gets the server publishing tool current status.
     *
     * @param serverAdminUrl server url
     * @param accessInfo server accessInfo information
     * @return ServiceStatus
     */
    public ServiceStatus getPublishingToolStatus(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Same helper against the publishing tool status path under the given base, wrapped as
        // ServiceStatus.
        JSONObject json = getJsonResponse(normalizeUrl(serverAdminUrl) + PUBLISHING_TOOL_STATUS_URL, accessInfo);
        return new ServiceStatus(json.toString());
    }

    /**
     * Gets a json response
     *
     * @param getRequestUrl server url
     * @param accessInfo server accessInfo information
     * @return JSONObject
     */
    private JSONObject getJsonResponse(String getRequestUrl, AccessInfo accessInfo) throws Exception {
        // Used by getSiteMode and getPublishingToolStatus. It takes a URL that is already
        // complete, since callers do the normalizeUrl join, and returns the raw validated
        // JSONObject for them to wrap.
        InputStream res = null;
        JSONObject json;
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            res = HttpClient.get(getRequestUrl, parameters, headers);

            if (res == null) {
                throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(getRequestUrl));
            }

            String resJson = StreamUtil.readStringFromStream(res);
            json = new JSONObject(resJson);
            // The object is assigned before this check, but the method returns it only if the
            // check completes without throwing.
            HttpClient.assertResponseSuccess(json, getRequestUrl);

        } finally {
            if (res != null) try { res.close(); } catch (IOException ignored) {}
        }
        return json;
    }

    /**
     * validates data items registration.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public boolean validateDataItem(String serverAdminUrl, AccessInfo accessInfo, ServerDataItemJson dataItemJson) throws Exception {
        // Starts false, so a reply that passes assertResponseSuccess but carries no usable status
        // still yields false.
        boolean res = false;
        InputStream response = null;
        try {
            String validateItemUrl = normalizeUrl(serverAdminUrl) + VALIDATE_ITEM_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            // The item is sent as its own JSON text from toString in the form parameter "item", by
            // POST rather than GET.
            parameters.put("item", dataItemJson.toString());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            response = HttpClient.post(validateItemUrl, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(validateItemUrl));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, validateItemUrl);

            // Returns true only when "status" exists and equals the string "success"; a status of
            // any other value or type gives false. Transport and error-body failures throw
            // instead.
            if (obj.has("status") && obj.get("status").equals("success"))
                res = true;

        } finally {
            if(response != null) try { response.close(); } catch (IOException ignored) {}
        }
        return res;
    }

    /**
     * Checks whether the server has one of the hosting server licenses.
     *
     * @param serverAdminUrl server admin URL
     * @param accessInfo server accessInfo information
     */
    public boolean validateLicense(String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        // Returns true on the first feature whose "name" is in HOSTING_SERVER_LICENSES. For
        // example features [{"name":"svrenterpriseadv"}] give true, while [{"name":"other"}] or no
        // "features" key give false.
        InputStream response = null;
        try {
            String licensesUrl = normalizeUrl(serverAdminUrl) + LICENSES_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            // Uses POST for this read, like validateDataItem.
            response = HttpClient.post(licensesUrl, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(licensesUrl));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            // first check for error
            JSONObject obj = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(obj, licensesUrl);

            if(obj.has("features")) {
                JSONArray licenses = obj.getJSONArray("features");
                if(licenses != null && licenses.length() > 0) {
                    for (int i = 0; i < licenses.length(); i++) {
                        // optJSONObject yields null for entries that are not objects, so those
                        // entries and ones without "name" are skipped instead of throwing.
                        JSONObject license = licenses.optJSONObject(i);
                        if (license != null && license.has("name")) {
                            String featureId = license.getString("name");
                            if (HOSTING_SERVER_LICENSES.contains(featureId)) {
                                // An early return still runs the finally block, so the stream is
                                // closed on this path too.
                                return true;
                            }
                        }
                    }
                }
            }

        } finally {
            if(response != null) try { response.close(); } catch (IOException ignored) {}
        }
        return false;
    }

    /**
     * updates portal properties.
     *
     * @param serverUrl server Url
     * @param accessInfo server accessInfo information
     * @param portalProperties json of properties to updates
     * @return status JSONObject
     */
    public JSONObject updatePortalProperties(String serverUrl, AccessInfo accessInfo, JSONObject portalProperties) throws Exception {
        // Posts to the update path under serverUrl and returns the whole validated reply for the
        // caller to read.
        InputStream response = null;
        try {
            String updatePortalPropertiesUrl = normalizeUrl(serverUrl) + UPDATE_PORTAL_PROPERTIES;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");
            // The properties are optional; when null, the parameter is left out entirely rather
            // than sent empty.
            if (portalProperties != null)
                parameters.put("portalProperties", portalProperties.toString());

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            response = HttpClient.post(updatePortalPropertiesUrl, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(updatePortalPropertiesUrl));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            JSONObject json = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(json, updatePortalPropertiesUrl);
            return json;
        } finally {
            if (response != null)
                try {
                    response.close();
                } catch (IOException ignored) {}
        }
    }

    /**
     * Post to any url
     *
     * @param urlToPost url
     * @param accessInfo server accessInfo information
     * @return status JSONObject
     */
    public JSONObject urlPostToServer(String urlToPost, AccessInfo accessInfo) throws Exception {
        // Unlike the other POST methods, the URL is used exactly as given with no normalizeUrl
        // join, so callers pass a complete endpoint.
        InputStream response = null;
        try {
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            response = HttpClient.post(urlToPost, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(urlToPost));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            JSONObject json = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(json, urlToPost);
            // Returns the validated reply unchanged; the content of a successful reply is left to
            // the caller.
            return json;
        } finally {
            if(response != null) try { response.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * changes the server role.
     *
     * @param serverRole new role
     * @param serverFunction new function
     * @param serverAdminUrl server url
     * @param accessInfo server accessInfo information
     * @return status JSONObject
     */
    public JSONObject changeServerRole(ServerRole serverRole, String serverFunction, String serverAdminUrl, AccessInfo accessInfo) throws Exception {
        InputStream response = null;
        try {
            // Joins the admin URL with the path for changing the server role; the reply is
            // returned whole once validated.
            String changeServerRoleUrl = normalizeUrl(serverAdminUrl) + CHANGE_SERVER_ROLE;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");
            // The role goes as serverRole.toString(); serverFunction is optional and left out when
            // null, so only the role is changed in that case.
            parameters.put("serverRole", serverRole.toString());
            if(serverFunction != null) parameters.put("serverFunction", serverFunction);

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            response = HttpClient.post(changeServerRoleUrl, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(changeServerRoleUrl));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            JSONObject json = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(json, changeServerRoleUrl);
            return json;
        } finally {
            // Closes the stream on every exit, including a throw from assertResponseSuccess.
            if(response != null) try { response.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * updates the security configuration.
     *
     * @param serverUrl server url
     * @param accessInfo server accessInfo information
     * @param securityConfigJsonStr new configuration properties
     * @return status JSONObject
     */
    public JSONObject updateSecurityConfig(String serverUrl, AccessInfo accessInfo, String securityConfigJsonStr) throws Exception {
        InputStream response = null;
        try {
            // Path starts with "admin/", as in getSecurityConfig, so both methods take the same
            // kind of base URL.
            String securityConfigUpdateUrl = normalizeUrl(serverUrl) + SECURITY_CONFIG_UPDATE_URL;
            Map<String, String> parameters = new HashMap<>();
            parameters.put("token", accessInfo.getToken());
            parameters.put("f", "json");
            // The configuration is sent as the caller's string with no parsing here; a null value
            // leaves the parameter out.
            if(securityConfigJsonStr != null) parameters.put("securityConfig", securityConfigJsonStr);

            Map<String, String> headers = new HashMap<>();
            headers.put("Referer", accessInfo.getReferer());

            response = HttpClient.post(securityConfigUpdateUrl, parameters, headers);

            if (response == null) {
                throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(securityConfigUpdateUrl));
            }

            String resJson = StreamUtil.readStringFromStream(response);

            JSONObject json = new JSONObject(resJson);
            HttpClient.assertResponseSuccess(json, securityConfigUpdateUrl);
            return json;
        } finally {
            if (response != null)
                try {
                    response.close();
                } catch (IOException ignored) {}
        }
    }

    /**
     * Normalizes the given URL.
     * @param serverURL url to normalize
     */
    private static String normalizeUrl(String serverURL) {
        try {
            // Adds a slash only when one is missing, so "a/b" and "a/b/" both become "a/b/". A
            // double slash inside the URL is left as is, and a null URL throws
            // NullPointerException from endsWith.
            return serverURL + (serverURL.endsWith("/") ? "" : "/");
        } catch (BadRequestException e) {
            throw e;
        }
    }
}
