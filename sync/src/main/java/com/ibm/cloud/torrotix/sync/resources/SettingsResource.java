/*
 * Reads and updates sync settings held in the shared SyncApplicationProperties. GET reports the
 * id, name, registrar and user list. PUT and POST do the same thing: they update only the user
 * list and then write the properties out.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;

import java.util.Properties;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.wink.json4j.JSONObject;
import org.springframework.stereotype.Component;

@Component
@Path("/settings")
@Produces(MediaType.APPLICATION_JSON)
public class SettingsResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSettings() throws Exception {
        Properties props = SyncApplicationProperties.getProperties();
        JSONObject json = new JSONObject();

        json.put("syncId", props.getProperty("sync.id"));
        // Name and users default to an empty string, while id and registrar hold whatever
        // getProperty returns, which is null when unset.
        json.put("syncName", props.getProperty("sync.name", ""));
        json.put("registrar", props.getProperty("sync.registrar"));
        json.put("syncUsers", props.getProperty("sync.users", ""));

        return Response.ok(json).build();
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    public Response putSettings(String body) throws Exception {
        return postSettings(body);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response postSettings(String body) throws Exception {
        JSONObject json = new JSONObject(body);
        Properties props = SyncApplicationProperties.getProperties();

        // Only syncUsers is taken from the body; other fields are not stored, yet the whole parsed
        // body is echoed back in the response.
        String syncUsers = json.getString("syncUsers");
        props.setProperty("sync.users", syncUsers);
        // The in-memory value is set first, so the write persists the new user list.
        SyncApplicationProperties.writeProperties();

        return Response.ok(json).build();
    }
}
