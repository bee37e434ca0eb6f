/*
 * Returns this instance's sync id, its registration flag and the server's current time as a JSON
 * object. The values are read from CloudSocketComponent on each call, and the security filter lets
 * /api/status through without login or registration.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonObject;
import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;

import java.util.Date;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/status")
@Produces(MediaType.APPLICATION_JSON)
@Component(value = "StatusResource")
public class StatusResource {
    public final static Logger log = LoggerFactory.getLogger(StatusResource.class);

    @Inject
    private CloudSocketComponent cloudSocketComponent;

    @GET
    public JsonObject getStatus() {
        JsonObject json = new JsonObject();
        json.addProperty("id", cloudSocketComponent.getSyncId());
        json.addProperty("registered", cloudSocketComponent.isRegistered());
        // Date.toString uses the server's default time zone and the pattern "EEE MMM dd HH:mm:ss
        // zzz yyyy", not ISO 8601.
        json.addProperty("time", new Date().toString());

        return json;
    }
}
