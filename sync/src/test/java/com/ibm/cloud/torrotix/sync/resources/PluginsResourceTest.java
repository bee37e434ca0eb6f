/*
 * Uploads the test plug-in as a multipart file to /api/plugins/import, with the sync token for
 * auth. It then reads the plug-in back through the plug-in list and detail endpoints, the
 * integration type list, and the per-plug-in versions and steps endpoints. The uuid taken from the
 * type list connects these reads. The archive is expected in the storage dir's plugin repo.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;
import com.ibm.cloud.torrotix.sync.TestPlugins;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Uploading a plug-in to the running service, then reading it back as a plug-in and as a type.
 */
class PluginsResourceTest extends SyncTestBase {

    /** Posts the file as the multipart field "file" and answers the body. */
    String upload(byte[] content) throws Exception {
        // The multipart body is built by hand with boundary "b": one part header, the raw bytes,
        // then the closing "--b--". The CRLF pairs are part of the multipart format.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.zip\"\r\n"
                + "Content-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // The token from register() goes in a CloudSyncToken header.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/plugins/import"))
                .header("Authorization", "CloudSyncToken " + register())
                .header("Content-Type", "multipart/form-data; boundary=b")
                .POST(BodyPublishers.ofByteArray(body.toByteArray())).build();
        return http.send(request, BodyHandlers.ofString()).body();
    }

    @Test
    void importListAndDescribe(@TempDir File dir) throws Exception {
        byte[] zip = Files.readAllBytes(TestPlugins.zip(dir, "hello_1").toPath());
        // A good upload answers {"status":"ok"} inside a textarea element; bytes that are not a
        // zip answer status failed.
        assertTrue(upload(zip).contains("<textarea>{\"status\":\"ok\"}</textarea>"));
        assertTrue(upload("not a zip".getBytes()).contains("\"status\":\"failed\""));

        JsonArray types = JsonParser.parseString(api("GET", "/api/integrations/type", null).body()).getAsJsonArray();
        String uuid = null;
        // Exactly one type entry must carry the plug-in id; assertNull fails on a second one, and
        // its "plugin" field is the uuid used below.
        for (JsonElement type : types) {
            if (type.getAsJsonObject().get("value").getAsString().equals("com.example.hello")) {
                assertNull(uuid);
                uuid = type.getAsJsonObject().get("plugin").getAsString();
            }
        }
        assertTrue(api("GET", "/api/plugins", null).body().contains(uuid));
        assertTrue(api("GET", "/api/plugins/" + uuid, null).body().contains("\"releaseVersion\":\"1.0.0\""));
        // The versions endpoint lists the step's fields, including person.
        assertTrue(api("GET", "/api/integrations/" + uuid + "/versions", null).body().contains("\"name\":\"person\""));
        String steps = api("GET", "/api/integrations/" + uuid + "/steps", null).body();
        // Only the displayed step is listed; "List names" is a step the descriptor does not
        // display.
        assertTrue(steps.contains("\"name\":\"Say hello\"") && !steps.contains("List names"));
        assertTrue(new File(STORAGE_DIR, "plugins/repo/com.example.hello_1.zip").isFile());
    }
}
