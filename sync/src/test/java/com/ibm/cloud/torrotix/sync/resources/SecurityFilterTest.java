/*
 * Checks SecurityFilter rules over HTTP. An unregistered sync redirects to /register. Once it is
 * registered, an API call without a login gets 401 with a location of /login, while a page gets
 * 302 to /login. A CloudSyncToken header with the exact sync token is let through, and a changed
 * token is not. The second test calls the filter directly with the dev profile and checks that it
 * passes the request on without a login.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.cloud.torrotix.sync.SyncTestBase;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class SecurityFilterTest extends SyncTestBase {

    @Test
    void rules() throws Exception {
        unregister();
        assertRedirect(send(http, "GET", "/api/settings", null), 302, "/register");
        String token = register();
        HttpResponse<String> noLogin = send(http, "GET", "/api/settings", null);
        assertEquals(401, noLogin.statusCode());
        // HttpClient header names ignore case, so "location" reads the same header as "Location".
        assertEquals("/login", noLogin.headers().firstValue("location").get());
        assertRedirect(send(http, "GET", "/", null), 302, "/login");
        assertEquals(200, send(http, "GET", "/api/settings", null,
                "Authorization", "CloudSyncToken " + token).statusCode());
        // One extra character makes the token fail, so the match is exact, not a prefix.
        assertEquals(401, send(http, "GET", "/api/settings", null,
                "Authorization", "CloudSyncToken " + token + "x").statusCode());
    }

    @Test
    void devProfileSkipsLogin() throws Exception {
        register();
        MockEnvironment environment = new MockEnvironment();
        environment.setActiveProfiles("dev");
        MockFilterChain chain = new MockFilterChain();
        // MockFilterChain records the request only when the filter calls it, so a non-null request
        // means the filter let it through.
        new SecurityFilter(environment, socket).doFilter(
                new MockHttpServletRequest("GET", "/api/settings"), new MockHttpServletResponse(), chain);
        assertNotNull(chain.getRequest());
    }

    /**
     * Checks the status and that the Location header ends with the given path, so both absolute
     * and relative targets pass.
     */
    private static void assertRedirect(HttpResponse<String> response, int status, String path) {
        assertEquals(status, response.statusCode());
        assertTrue(response.headers().firstValue("Location").get().endsWith(path));
    }
}
