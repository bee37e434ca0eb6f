/*
 * Stand-in for the cloud: a small local replacement of the sync store, the registration and
 * sign-in service and the socket.io cloud that the sync service talks to. Not the real cloud.
 */
package com.ibm.cloud.torrotix.stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.HandshakeData;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The stand-in cloud: HTTP (sync store, registration, login, work, files) on one port and the
 * socket.io work channel on another, both on localhost, all state in memory.
 * Options: --port 8090 --socket-port 8091 --user admin --files DIR --sync-id X --sync-token Y.
 */
public class CloudStandIn {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    final Map<String, String> options = new HashMap<>();
    /** Sync id to its token, issued at registration or given at start. */
    final Map<String, String> syncTokens = new ConcurrentHashMap<>();
    /** Access token to its claims, issued at login. */
    final Map<String, JsonObject> accessTokens = new ConcurrentHashMap<>();
    /** Sync id to its queued work items. */
    private final Map<String, List<JsonElement>> workQueues = new HashMap<>();
    private final List<JsonObject> results = new ArrayList<>();

    private CloudHttp http;
    private SocketIOServer socket;

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = start(args);
        System.out.println("Stand-in cloud: HTTP on http://localhost:" + standIn.options.get("--port")
                + ", socket.io on http://localhost:" + standIn.options.get("--socket-port"));
    }

    /**
     * Starts HTTP and socket.io with the command line's options; returns when both listen.
     */
    public static CloudStandIn start(String... args) throws IOException {
        CloudStandIn standIn = new CloudStandIn();
        Map<String, String> options = standIn.options;
        options.put("--port", "8090");
        options.put("--socket-port", "8091");
        options.put("--user", "admin");
        for (int i = 0; i < args.length; i += 2) {
            if (!args[i].matches("--(port|socket-port|user|files|sync-id|sync-token)") || i + 1 >= args.length) {
                throw new IllegalArgumentException("Unknown option or missing value: " + args[i]);
            }
            options.put(args[i], args[i + 1]);
        }
        if (options.containsKey("--sync-id") && options.containsKey("--sync-token")) {
            standIn.syncTokens.put(options.get("--sync-id"), options.get("--sync-token"));
        }
        String files = options.get("--files");
        standIn.http = new CloudHttp(standIn, Integer.parseInt(options.get("--port")),
                files == null ? null : new File(files));
        try {
            standIn.startSocket(Integer.parseInt(options.get("--socket-port")));
        } catch (Exception e) {
            // netty rethrows a failed bind unchecked; free the port and threads before passing it on.
            standIn.stop();
            throw e;
        }
        return standIn;
    }

    public void stop() {
        http.stop();
        if (socket != null) {
            socket.stop();
        }
    }

    /** The work results received over the socket, in order. */
    public List<JsonObject> getResults() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    /** Queues work items for every issued sync id and tells the connected ones. */
    public void addWork(JsonArray items) {
        addWork(items, null);
    }

    /** Issues a new token for the sync id, as registration does, and returns it. */
    public String issueToken(String syncId) {
        String token = newToken();
        syncTokens.put(syncId, token);
        return token;
    }

    static String newToken() {
        return new BigInteger(130, RANDOM).toString(32);
    }

    /** True when the id and token are a pair this stand-in issued. */
    boolean isIssued(String syncId, String token) {
        return syncId != null && token != null && token.equals(syncTokens.get(syncId));
    }

    /** Queues the items for the given sync id, or for every issued one when it is null. */
    boolean addWork(JsonArray items, String syncId) {
        List<String> targets = syncId != null ? List.of(syncId) : new ArrayList<>(syncTokens.keySet());
        if (targets.isEmpty()) {
            return false;
        }
        synchronized (workQueues) {
            for (String target : targets) {
                items.forEach(workQueues.computeIfAbsent(target, k -> new ArrayList<>())::add);
            }
        }
        for (SocketIOClient client : socket.getAllClients()) {
            if (targets.contains(client.get("syncId"))) {
                client.sendEvent("work_available");
            }
        }
        return true;
    }

    /** The sync id named by a socket handshake's Authorization header if issued, else null. */
    private String syncIdOf(HandshakeData handshake) {
        try {
            String header = handshake.getHttpHeaders().get("Authorization");
            String json = new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8);
            JsonObject auth = JsonParser.parseString(json).getAsJsonObject();
            String syncId = auth.get("endpoint_id").getAsString();
            return isIssued(syncId, auth.get("token").getAsString()) ? syncId : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void startSocket(int port) {
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        socket = new SocketIOServer(config);
        socket.addConnectListener(client -> {
            String syncId = syncIdOf(client.getHandshakeData());
            if (syncId == null) {
                client.disconnect();
                return;
            }
            client.set("syncId", syncId);
            synchronized (workQueues) {
                if (workQueues.containsKey(syncId) && !workQueues.get(syncId).isEmpty()) {
                    client.sendEvent("work_available");
                }
            }
        });
        socket.addEventListener("get_work", Object.class, (client, data, ack) -> {
            JsonArray work = new JsonArray();
            synchronized (workQueues) {
                List<JsonElement> queue = workQueues.remove((String) client.get("syncId"));
                if (queue != null) {
                    queue.forEach(work::add);
                }
            }
            // One argument: the whole array, sent as a Jackson tree so numbers keep their form.
            client.sendEvent("work", MAPPER.readTree(work.toString()));
        });
        socket.addEventListener("work_result", JsonNode.class, (client, data, ack) -> {
            if (data == null || !data.isObject()) {
                client.sendEvent("error_message", "work_result must be one JSON object");
                return;
            }
            synchronized (results) {
                results.add(JsonParser.parseString(data.toString()).getAsJsonObject());
            }
        });
        socket.start();
    }
}
