/*
 * Checks a login access token by calling the registration service's auth/verify endpoint with
 * OkHttp. The call signs in as this sync service with basic credentials read from
 * SyncApplicationProperties. Any status other than 200 becomes a 403, and a 200 body is parsed
 * into the token's JSON claims.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;

import java.io.IOException;
import java.util.Properties;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response.Status;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Verifies a login access token with the registration service, which answers the token's claims.
 */
@Component
public class LoginVerification {
    /**
     * One client serves every call to verify, so its connection pool is reused.
     */
    private final OkHttpClient client = new OkHttpClient();

    @Value("${registrationUrl}")
    private String registrationUrl;

    /**
     * Answers the claims of the token (its user in "sub"). A token the service refuses throws a
     * 403 WebApplicationException.
     */
    public JSONObject verify(String accessToken) throws IOException, JSONException {
        Properties props = SyncApplicationProperties.getProperties();
        // addPathSegments appends to any path already in registrationUrl, and addQueryParameter
        // percent-encodes the token. HttpUrl.get throws IllegalArgumentException for a malformed
        // registrationUrl.
        HttpUrl url = HttpUrl.get(registrationUrl).newBuilder()
                .addPathSegments("auth/verify")
                .addQueryParameter("accessToken", accessToken)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(
                        props.getProperty(SyncApplicationProperties.SYNC_ID),
                        props.getProperty(SyncApplicationProperties.SYNC_TOKEN)))
                .build();
        // try-with-resources closes the response and its body on every path, including the 403
        // throw.
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200) {
                throw new WebApplicationException("Access token refused: " + response.code(),
                        Status.FORBIDDEN);
            }
            return new JSONObject(response.body().string());
        }
    }
}
