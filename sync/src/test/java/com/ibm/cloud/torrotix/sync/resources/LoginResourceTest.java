/*
 * Checks the login flow of a registered sync. It relies on the client from browser() following
 * redirects and keeping its session across calls. The registrar gets a session through the cloud
 * login and can then read settings. Another cloud user is refused, and a blank or forged access
 * token on the callback gives no session.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cloud.torrotix.sync.SyncTestBase;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LoginResourceTest extends SyncTestBase {

    @Test
    void registrarGetsASession() throws Exception {
        register();
        HttpClient browser = browser();
        // After the cloud login and callback redirects, the client ends on "/".
        HttpResponse<String> response = send(browser, "GET", "/api/login", null);
        assertEquals("/", response.uri().getPath());
        assertEquals(200, response.statusCode());
        assertEquals(200, send(browser, "GET", "/api/settings", null).statusCode());
    }

    @Test
    void otherUserIsRefused() throws Exception {
        register();
        HttpClient browser = browser();
        String callback = "http://localhost:" + port + "/api/login/callback";
        // Logs in at the cloud as a user other than the registrar, with the sync's callback as the
        // redirect target.
        HttpResponse<String> response = send(browser, "GET", CLOUD_URL + "/auth/login?user=eve&redirectUrl="
                + URLEncoder.encode(callback, StandardCharsets.UTF_8), null);
        assertEquals(403, response.statusCode());
        // The refused login left no session, so settings still need a login.
        assertEquals(401, send(browser, "GET", "/api/settings", null).statusCode());
    }

    @Test
    void blankOrForgedTokenGetsNoSession() throws Exception {
        register();
        // A blank token is sent back to the login page with 303; a non-empty token the cloud does
        // not know gets 403 instead.
        HttpResponse<String> blank = send(http, "GET", "/api/login/callback?accessToken=", null);
        assertEquals(303, blank.statusCode());
        assertTrue(blank.headers().firstValue("Location").get().endsWith("/login"));
        assertEquals(403, send(http, "GET", "/api/login/callback?accessToken=forged", null).statusCode());
        assertEquals(401, send(http, "GET", "/api/settings", null).statusCode());
    }
}
