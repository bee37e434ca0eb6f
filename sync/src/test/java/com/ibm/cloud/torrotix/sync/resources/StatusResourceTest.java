/*
 * Status must answer without registration or login, giving the sync id, registered=false and a
 * time field.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class StatusResourceTest extends SyncTestBase {

    @Test
    void statusNeedsNoLogin() throws Exception {
        // Unregistered, so any login rule would redirect instead of answering 200.
        unregister();
        HttpResponse<String> response = send(http, "GET", "/api/status", null);
        assertEquals(200, response.statusCode());
        JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
        assertEquals(socket.getSyncId(), json.get("id").getAsString());
        // Reports the socket's real state, which is unregistered here.
        assertFalse(json.get("registered").getAsBoolean());
        assertTrue(json.has("time"));
    }
}
