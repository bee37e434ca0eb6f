/*
 * Registers an unregistered sync through the cloud. A callback that this session never started is
 * refused. A blank name sends the browser back to /register. A named registration lands on "/" and
 * writes the token, registrar and name to the stored properties. A work item sent through the
 * cloud then checks that the socket carries work and results both ways.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RegistrationResourceTest extends SyncTestBase {
    /**
     * Header name and value, passed as the trailing pairs of send.
     */
    private static final String[] FORM = {"Content-Type", "application/x-www-form-urlencoded"};

    @Test
    void registerThroughTheCloud() throws Exception {
        // Starts unregistered, so the callback below has no registration to complete.
        unregister();
        // A callback that no registration of this session asked for registers nothing.
        HttpResponse<String> forged = send(http, "GET", "/api/registration/callback?syncId=" + socket.getSyncId()
                + "&name=x&syncToken=forged&registrar=%7B%22sub%22%3A%22evil%22%7D", null);
        // The forged callback fails with 500 and leaves the socket unregistered.
        assertEquals(500, forged.statusCode());
        assertFalse(socket.isRegistered());

        HttpClient browser = browser();
        HttpResponse<String> blank = send(browser, "POST", "/api/registration/register", "name=", FORM);
        // A blank name leaves the browser on the registration page.
        assertEquals("/register", blank.uri().getPath());

        HttpResponse<String> done = send(browser, "POST", "/api/registration/register", "name=My+sync", FORM);
        assertEquals("/", done.uri().getPath());
        assertEquals(200, done.statusCode());
        // The stored properties must hold the socket's own token, the registrar and the name
        // decoded from the form ("+" becomes a space).
        Properties props = storedProperties();
        assertEquals(socket.getSyncToken(), props.getProperty("sync.token"));
        assertEquals("admin", props.getProperty("sync.registrar"));
        assertEquals("My sync", props.getProperty("sync.name"));

        // The socket is connected: work reaches the sync and its answer comes back.
        CLOUD.addWork(JsonParser.parseString("[{\"id\":\"reg-1\",\"type\":\"none\"}]").getAsJsonArray());
        // Waits for one result for work id reg-1; a work type of "none" is expected to come back
        // as a failure that names the type.
        String result = workResults("reg-1", 1).get(0);
        assertTrue(result.startsWith("failed ") && result.contains("none"), result);
    }
}
