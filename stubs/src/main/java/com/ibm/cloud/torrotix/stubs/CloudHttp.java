/*
 * Stand-in for the cloud: a small local replacement of the sync store, the registration and
 * sign-in service and the socket.io cloud that the sync service talks to. Not the real cloud.
 */
package com.ibm.cloud.torrotix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The HTTP side of the stand-in cloud: the sync store under /store, registration and login under
 * /sync and /auth, the work queue under /work and downloads under /files.
 */
class CloudHttp {

    private final CloudStandIn cloud;
    private final File files;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    /** "plugins" and "integrations": record id to the entity JSON as sent. */
    private final Map<String, Map<String, String>> store = Map.of(
            "plugins", new LinkedHashMap<>(), "integrations", new LinkedHashMap<>());

    CloudHttp(CloudStandIn cloud, int port, File files) throws IOException {
        this.cloud = cloud;
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        context("/store/", this::store);
        context("/sync/register", this::register);
        context("/auth/login", this::login);
        context("/auth/verify", this::verify);
        context("/work", this::work);
        context("/work/results", this::results);
        context("/files/", this::file);
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Serves the path (and below it when it ends in '/'); a bad request body answers 400. */
    private void context(String path, HttpHandler handler) {
        server.createContext(path, ex -> {
            try {
                if (!path.endsWith("/") && !path.equals(ex.getRequestURI().getPath())) {
                    send(ex, 404, null);
                } else {
                    handler.handle(ex);
                }
            } catch (RuntimeException e) {
                send(ex, 400, "Bad request: " + e);
            } finally {
                ex.close();
            }
        });
    }

    private void store(HttpExchange ex) throws IOException {
        if (!authorized(ex)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"sync store\"");
            send(ex, 401, null);
            return;
        }
        String[] parts = ex.getRequestURI().getPath().substring("/store/".length()).split("/");
        Map<String, String> records = store.get(parts[0]);
        String method = ex.getRequestMethod();
        if (records == null || parts.length > (parts[0].equals("plugins") ? 3 : 2)) {
            send(ex, 404, null);
            return;
        }
        synchronized (records) {
            if (parts.length == 1 && method.equals("GET")) {
                send(ex, 200, "[" + String.join(",", records.values()) + "]");
            } else if (parts.length == 1 && method.equals("POST")) {
                String body = body(ex);
                String id = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
                if (records.containsKey(id)) {
                    send(ex, 409, "Record " + id + " exists");
                } else {
                    records.put(id, body);
                    send(ex, 201, null);
                }
            } else if (parts.length == 3 && method.equals("GET")) {
                found(ex, newestPlugin(records, parts[1], Long.parseLong(parts[2])));
            } else if (parts.length == 2 && method.equals("GET")) {
                boolean uuid = parts[1].matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");
                found(ex, uuid || !parts[0].equals("plugins") ? records.get(parts[1])
                        : newestPlugin(records, parts[1], null));
            } else if (parts.length == 2 && method.matches("PUT|DELETE")) {
                if (!records.containsKey(parts[1])) {
                    found(ex, null);
                } else {
                    if (method.equals("PUT")) {
                        records.put(parts[1], body(ex));
                    } else {
                        records.remove(parts[1]);
                    }
                    send(ex, 204, null);
                }
            } else {
                send(ex, 405, null);
            }
        }
    }

    /** The stored plug-in of that id with the given version, or its highest when version is null. */
    private static String newestPlugin(Map<String, String> records, String pluginId, Long version) {
        String found = null;
        long foundVersion = Long.MIN_VALUE;
        for (String json : records.values()) {
            JsonObject plugin = JsonParser.parseString(json).getAsJsonObject();
            JsonElement v = plugin.get("pluginVersion");
            if (plugin.has("pluginId") && pluginId.equals(plugin.get("pluginId").getAsString())
                    && v != null && !v.isJsonNull() && v.getAsLong() > foundVersion
                    && (version == null || version == v.getAsLong())) {
                found = json;
                foundVersion = v.getAsLong();
            }
        }
        return found;
    }

    private void found(HttpExchange ex, String json) throws IOException {
        if (json == null) {
            ex.getResponseHeaders().set("x-cloud-sync-store", "NOT_FOUND");
            send(ex, 404, null);
        } else {
            send(ex, 200, json);
        }
    }

    private void register(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        String syncId = query.get("syncId");
        if (syncId == null || !query.containsKey("redirectUrl")) {
            send(ex, 400, "syncId and redirectUrl are required");
            return;
        }
        redirect(ex, query.get("redirectUrl"), "syncToken", cloud.issueToken(syncId),
                "registrar", claims(query).toString());
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> query = query(ex);
        if (!query.containsKey("redirectUrl")) {
            send(ex, 400, "redirectUrl is required");
            return;
        }
        String accessToken = CloudStandIn.newToken();
        cloud.accessTokens.put(accessToken, claims(query));
        redirect(ex, query.get("redirectUrl"), "accessToken", accessToken);
    }

    /** Claims of the user named by the query, else of the user given at start. */
    private JsonObject claims(Map<String, String> query) {
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", query.getOrDefault("user", cloud.options.get("--user")));
        return claims;
    }

    private void verify(HttpExchange ex) throws IOException {
        JsonObject claims = cloud.accessTokens.get(query(ex).getOrDefault("accessToken", ""));
        if (!authorized(ex)) {
            send(ex, 401, null);
        } else if (claims == null) {
            send(ex, 403, "Unknown access token");
        } else {
            send(ex, 200, claims.toString());
        }
    }

    private void work(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 405, null);
        } else if (cloud.addWork(JsonParser.parseString(body(ex)).getAsJsonArray(), query(ex).get("syncId"))) {
            send(ex, 204, null);
        } else {
            send(ex, 409, "No sync id registered");
        }
    }

    private void results(HttpExchange ex) throws IOException {
        JsonArray results = new JsonArray();
        cloud.getResults().forEach(results::add);
        send(ex, 200, results.toString());
    }

    private void file(HttpExchange ex) throws IOException {
        File file = files == null ? null : new File(files, ex.getRequestURI().getPath().substring("/files/".length()));
        if (file == null || !file.isFile()
                || !file.getCanonicalPath().startsWith(files.getCanonicalPath() + File.separator)) {
            send(ex, 404, null);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, file.length());
        Files.copy(file.toPath(), ex.getResponseBody());
    }

    /** True when the request's HTTP Basic credentials are an issued sync id and token. */
    private boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 && cloud.isIssued(pair[0], pair[1]);
    }

    /** 303 to the URL with the given name/value pairs added to its query. */
    private static void redirect(HttpExchange ex, String url, String... params) throws IOException {
        StringBuilder location = new StringBuilder(url);
        for (int i = 0; i < params.length; i += 2) {
            location.append(location.indexOf("?") < 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Location", location.toString());
        send(ex, 303, null);
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends JSON (a body starting with '[' or '{'), plain text, or no body when null. */
    private static void send(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type",
                body.matches("(?s)\\s*[\\[{].*") ? "application/json" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
