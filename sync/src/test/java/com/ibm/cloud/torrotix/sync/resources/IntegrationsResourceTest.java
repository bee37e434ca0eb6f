/*
 * Takes one integration of the test plug-in through its REST life: create, read, two updates, a
 * refused update, disable and delete. Each step checks both the API answer and the record in
 * integrationDao or the cloud store. The secure token property reads back as "****" from the API,
 * and its clear value is absent from the cloud store record. A PUT that sends the mask back keeps
 * the stored secret. At the end, a record written straight to the cloud store with a null plug-in
 * must still read through the DAO.
 */
package com.ibm.cloud.torrotix.sync.resources;

import static com.ibm.cloud.torrotix.sync.TestStore.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.quartz.JobSchedulerFactory;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;

class IntegrationsResourceTest extends SyncTestBase {
    /**
     * Gives access to the Quartz scheduler, so the test can check whether the integration's job
     * exists.
     */
    @Autowired
    private JobSchedulerFactory scheduler;

    @Test
    void createGetUpdateDisableDelete() throws Exception {
        Plugin plugin = loadPlugin("hello_1");

        // In hello_1, token is a secure field, so its value is the one that must be hidden.
        HttpResponse<String> created = api("POST", "/api/integrations", "{\"name\": \"greet\", \"plugin\": \""
                + plugin.getId() + "\", \"properties\": {\"greeting\": \"Hi\", \"token\": \"s3cret\"}}");
        assertEquals(201, created.statusCode());
        String id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsString();
        // Location is an absolute URL built from the service port and the new id.
        assertEquals("http://localhost:" + port + "/api/integrations/" + id,
                created.headers().firstValue("Location").get());
        JobKey job = new JobKey(id, JobSchedulerFactory.TASK_GROUP_INTEGRATION);
        assertTrue(scheduler.getScheduler().checkExists(job));
        // The job runs at once: its write-back must not overwrite the update below.
        assertTrue(eventually(() -> integrationDao.get(UUID.fromString(id)).getLastExecutionReport() != null));

        JsonObject got = JsonParser.parseString(api("GET", "/api/integrations/" + id, null).body())
                .getAsJsonObject().getAsJsonObject("properties");
        assertEquals("Hi", got.get("greeting").getAsString());
        // The API masks the secure value instead of returning it.
        assertEquals("****", got.get("token").getAsString());
        // The cloud store takes Basic auth of syncId:syncToken; the raw record must name the token
        // property but not hold its clear value.
        String basic = Base64.getEncoder().encodeToString((socket.getSyncId() + ":" + register()).getBytes());
        String stored = send(http, "GET", CLOUD_URL + "/store/integrations/" + id, null,
                "Authorization", "Basic " + basic).body();
        assertTrue(stored.contains("token") && !stored.contains("s3cret"));
        assertTrue(api("GET", "/api/integrations", null).body().contains(id));

        // Sending "****" back means the secret is unchanged: greeting is updated, and the stored
        // token stays "s3cret".
        assertEquals(200, api("PUT", "/api/integrations/" + id, "{\"name\": \"greet 2\","
                + " \"properties\": {\"greeting\": \"Hello\", \"token\": \"****\"}}").statusCode());
        Integration updated = integrationDao.get(UUID.fromString(id));
        assertEquals("greet 2", updated.getName());
        assertEquals("Hello", updated.getPropSheet().getPropValue("greeting"));
        assertEquals("s3cret", updated.getPropSheet().getPropValue("token"));

        // The integration as GET shows it, edited and sent back: the edit is kept, the secret too.
        JsonObject shown = JsonParser.parseString(api("GET", "/api/integrations/" + id, null).body()).getAsJsonObject();
        shown.addProperty("name", "greet 3");
        assertEquals(200, api("PUT", "/api/integrations/" + id, shown.toString()).statusCode());
        updated = integrationDao.get(UUID.fromString(id));
        assertEquals("greet 3", updated.getName());
        assertEquals("s3cret", updated.getPropSheet().getPropValue("token"));
        // A frequency value the service cannot use is answered with 500.
        assertEquals(500, api("PUT", "/api/integrations/" + id, "{\"frequency\": \"often\"}").statusCode());

        // disable=true sets the flag and removes the scheduled job.
        assertEquals(200, send(http, "POST", "/api/integrations/" + id + "/disable", "disable=true",
                "Authorization", "CloudSyncToken " + register(),
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        assertTrue(integrationDao.get(UUID.fromString(id)).isDisabled());
        assertFalse(scheduler.getScheduler().checkExists(job));

        assertEquals(204, api("DELETE", "/api/integrations/" + id, null).statusCode());
        // After delete, the DAO finds no integration with that id.
        assertNull(integrationDao.get(UUID.fromString(id)));

        // A stored integration whose plug-in is null reads as one without a plug-in.
        String bare = UUID.randomUUID().toString();
        // Written straight to the cloud store, bypassing the API, to get a record with a null
        // plug-in.
        send(http, "POST", CLOUD_URL + "/store/integrations", "{\"id\": \"" + bare + "\", \"plugin\": null,"
                + " \"name\": \"bare\"}", "Authorization", "Basic " + basic);
        Integration withoutPlugin = integrationDao.get(UUID.fromString(bare));
        assertEquals("bare", withoutPlugin.getName());
        // Removes the record written above.
        integrationDao.delete(withoutPlugin);
    }
}
