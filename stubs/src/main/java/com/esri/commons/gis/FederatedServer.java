/*
 * Stand-in for the federated ArcGIS GIS server that the portal talks to: a small HTTP server on the
 * JDK's com.sun.net.httpserver. It keeps its users, the tokens it issued, its security configuration,
 * data items, licences, site mode and server role, and answers the REST and admin calls under /arcgis
 * with JSON in the server's shapes, errors included.
 *
 * Run: java com.esri.commons.gis.FederatedServer <port> <user> <password> [<licence feature>...]
 */
package com.esri.commons.gis;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves an imitation ArcGIS Server site on the loopback address. Every request under /arcgis goes
 * through one synchronized handler, which merges query and form parameters and lets answer pick a
 * reply by path. The reply is written as JSON, or as an escaped HTML page unless f is json or
 * pjson. Only tokens/generateToken and rest/info answer without a token; every other path needs a
 * token that generateToken issued, that has not expired and, if it was bound to a referer, that
 * comes with the same Referer header. Users, tokens, items, licences, site mode and security
 * configuration live only in this object's memory.
 */
public class FederatedServer {
    private static final String VERSION = "11.1";
    private static final List<String> ROLES = Arrays.asList("FEDERATED_SERVER",
            "FEDERATED_SERVER_WITH_RESTRICTED_PUBLISHING", "HOSTING_SERVER");

    private final HttpServer server;
    private final Map<String, String> users = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final List<JSONObject> items = new ArrayList<>();
    private final List<String> licences = new ArrayList<>();
    private final JSONObject securityConfig = new JSONObject()
            .put("Protocol", "HTTP_AND_HTTPS")
            .put("authenticationTier", "GIS_SERVER")
            .put("allowDirectAccess", true)
            .put("portalProperties", new JSONObject());
    private String siteMode = "EDITABLE";
    private String publishingToolsState = "STARTED";

    private static class Token {
        final String user;
        final String referer;
        final long expires;

        Token(String user, String referer, long expires) {
            this.user = user;
            this.referer = referer;
            this.expires = expires;
        }
    }

    private static class ServerError extends RuntimeException {
        final int code;
        final String[] details;

        ServerError(int code, String message, String... details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    public FederatedServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/arcgis/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("Usage: FederatedServer <port> <user> <password> [<licence feature>...]");
            System.exit(1);
        }
        FederatedServer fs = new FederatedServer(Integer.parseInt(args[0]));
        fs.addUser(args[1], args[2]);
        for (int i = 3; i < args.length; i++)
            fs.addLicence(args[i]);
        fs.start();
        System.out.println("Federated GIS server at " + fs.getUrl());
    }

    public FederatedServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The site URL, e.g. http://127.0.0.1:6080/arcgis */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/arcgis";
    }

    public synchronized void addUser(String user, String password) {
        users.put(user, password);
    }

    public synchronized void addLicence(String feature) {
        licences.add(feature);
    }

    /** Registers a data item: it needs a path starting with "/" and a type, and its path must be new. */
    public synchronized void registerItem(JSONObject item) {
        String path = item.optString("path");
        if (!path.startsWith("/") || item.optString("type").isEmpty())
            throw new ServerError(400, "A data item needs a path starting with '/' and a type.");
        if (findItem(path) != null)
            throw new ServerError(409, "A data item is already registered at " + path + ".");
        items.add(new JSONObject(item.toString()));
    }

    private JSONObject findItem(String path) {
        for (JSONObject item : items)
            if (item.getString("path").equals(path))
                return item;
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/arcgis/".length());
        Map<String, String> params = params(ex);
        JSONObject body;
        try {
            body = answer(path, params, ex.getRequestHeaders().getFirst("Referer"));
        } catch (ServerError | JSONException e) {
            int code = e instanceof ServerError ? ((ServerError) e).code : 400;
            String[] details = e instanceof ServerError ? ((ServerError) e).details : new String[0];
            if (path.startsWith("admin/")) {
                JSONArray messages = new JSONArray().put(e.getMessage());
                for (String d : details)
                    messages.put(d);
                body = new JSONObject().put("status", "error").put("messages", messages).put("code", code);
            } else {
                body = new JSONObject().put("error", new JSONObject().put("code", code)
                        .put("message", e.getMessage()).put("details", new JSONArray(details)));
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        String f = params.getOrDefault("f", "html");
        boolean json = f.equals("json") || f.equals("pjson");
        String text = f.equals("json") ? body.toString() : body.toString(2);
        if (!json)
            text = "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/html") + ";charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String path, Map<String, String> p, String referer) {
        switch (path) {
            case "tokens/generateToken":
                return generateToken(p);
            case "rest/info":
                // currentVersion is always 11.1 in this stub, whereas a real ArcGIS Server reports
                // the release it runs.
                return new JSONObject().put("currentVersion", Double.parseDouble(VERSION))
                        .put("authInfo", new JSONObject().put("isTokenBasedSecurity", true)
                                .put("tokenServicesUrl", getUrl() + "/tokens/"))
                        .putOpt("owningSystemUrl", securityConfig.getJSONObject("portalProperties").opt("portalUrl"));
            default:
        }
        String user = checkToken(p.get("token"), referer);
        switch (path) {
            case "rest/self":
                return new JSONObject().put("username", user).put("currentVersion", Double.parseDouble(VERSION));
            case "admin/info":
                // Any holder of a valid token is reported with ADMINISTER privilege in this stub,
                // whereas a real ArcGIS Server reports the privilege of the signed-in user.
                return new JSONObject().put("currentversion", VERSION).put("loggedInUser", user)
                        .put("loggedInUserPrivilege", "ADMINISTER");
            case "admin/mode":
                return new JSONObject().put("siteMode", siteMode);
            case "admin/mode/update":
                siteMode = oneOf(required(p, "siteMode"), "EDITABLE", "READ_ONLY");
                return success();
            case "admin/services/System/PublishingTools.GPServer/status":
                // The publishing tools always report STARTED in this stub because no path changes
                // their state, whereas a real server lets that service be stopped and started.
                return new JSONObject().put("configuredState", publishingToolsState).put("realTimeState", publishingToolsState);
            case "admin/security/config":
                return new JSONObject(securityConfig.toString());
            case "admin/security/config/update":
                JSONObject update = new JSONObject(required(p, "securityConfig"));
                for (String key : update.keySet())
                    securityConfig.put(key, update.get(key));
                return success();
            case "admin/security/config/updatePortalProperties":
                securityConfig.put("portalProperties", new JSONObject(required(p, "portalProperties")));
                return success();
            case "admin/security/config/changeServerRole":
                securityConfig.put("serverRole", oneOf(required(p, "serverRole"), ROLES.toArray(new String[0])));
                securityConfig.put("serverFunction", p.getOrDefault("serverFunction", ""));
                return success();
            case "admin/data/findItems":
                return new JSONObject().put("items", findItems(p));
            case "admin/data/registerItem":
                registerItem(new JSONObject(required(p, "item")));
                return success();
            case "admin/data/validateDataItem":
                validateItem(new JSONObject(required(p, "item")));
                return success();
            case "admin/system/licenses":
                JSONArray features = new JSONArray();
                for (String l : licences)
                    features.put(new JSONObject().put("name", l).put("canExpire", false));
                return new JSONObject().put("features", features);
            default:
                return null;
        }
    }

    private JSONObject generateToken(Map<String, String> p) {
        String user = p.get("username");
        String password = users.get(user);
        if (password == null || !password.equals(p.get("password")))
            throw new ServerError(401, "Unable to generate token.", "Invalid username or password.");
        long minutes;
        try {
            minutes = Long.parseLong(p.getOrDefault("expiration", "60"));
        } catch (NumberFormatException e) {
            throw new ServerError(400, "Unable to generate token.", "Invalid expiration: " + p.get("expiration"));
        }
        boolean byIp = "requestip".equals(p.get("client")) || "ip".equals(p.get("client"));
        Token token = new Token(user, byIp ? null : p.get("referer"), System.currentTimeMillis() + minutes * 60000L);
        String value = UUID.randomUUID().toString().replace("-", "");
        tokens.put(value, token);
        return new JSONObject().put("token", value).put("expires", token.expires).put("ssl", false);
    }

    private String checkToken(String value, String referer) {
        if (value == null || value.isEmpty())
            throw new ServerError(499, "Token Required.");
        Token token = tokens.get(value);
        if (token != null && token.expires <= System.currentTimeMillis()) {
            tokens.remove(value);
            throw new ServerError(498, "Invalid token.", "The token has expired.");
        }
        if (token == null || (token.referer != null && !token.referer.equals(referer)))
            throw new ServerError(498, "Invalid token.");
        return token.user;
    }

    private JSONArray findItems(Map<String, String> p) {
        List<String> types = p.containsKey("types") ? Arrays.asList(p.get("types").split(",")) : null;
        boolean managed = Boolean.parseBoolean(p.get("managed"));
        JSONArray found = new JSONArray();
        for (JSONObject item : items) {
            JSONObject info = item.optJSONObject("info", new JSONObject());
            if ((types == null || types.contains(item.getString("type"))) && (!managed || info.optBoolean("isManaged")))
                found.put(item);
        }
        return found;
    }

    private void validateItem(JSONObject item) {
        JSONObject registered = findItem(item.optString("path"));
        if (registered == null || !registered.getString("type").equals(item.optString("type")))
            throw new ServerError(404, "The data item " + item.optString("path") + " is not registered.");
        if (registered.getString("type").equals("folder")) {
            String dir = registered.optJSONObject("info", new JSONObject()).optString("path");
            if (!new File(dir).isDirectory())
                throw new ServerError(500, "The folder " + dir + " is not accessible to the server.");
        }
    }

    private static String required(Map<String, String> p, String name) {
        String value = p.get(name);
        if (value == null || value.isEmpty())
            throw new ServerError(400, "Missing parameter '" + name + "'.");
        return value;
    }

    private static String oneOf(String value, String... allowed) {
        if (!Arrays.asList(allowed).contains(value))
            throw new ServerError(400, "Invalid value '" + value + "'.", "Expected one of " + Arrays.toString(allowed) + ".");
        return value;
    }

    private static JSONObject success() {
        return new JSONObject().put("status", "success");
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!name.isEmpty())
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }
}
