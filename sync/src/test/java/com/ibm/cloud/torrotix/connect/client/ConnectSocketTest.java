/*
 * Checks that the Authorization header ConnectSocket builds decodes from Base64 to a JSON object
 * holding the endpoint id and token under endpoint_id and token.
 */
package com.ibm.cloud.torrotix.connect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ConnectSocketTest {

    @Test
    void authorizationHeaderIsBase64OfIdAndToken() throws Exception {
        ConnectSocket socket = ConnectSocket.builder().uri(new URI("http://localhost:1")).build();
        String header = socket.getAuthorizationHeader("e1", "t1");
        // The header must be bare Base64 with no scheme prefix, or the decoder would reject it
        // before any JSON is read.
        JSONObject json = new JSONObject(new String(Base64.getDecoder().decode(header), "UTF-8"));
        assertEquals("e1", json.getString("endpoint_id"));
        assertEquals("t1", json.getString("token"));
    }
}
