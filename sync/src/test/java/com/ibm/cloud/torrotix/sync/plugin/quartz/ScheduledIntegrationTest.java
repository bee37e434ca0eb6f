/*
 * Runs against the full service from SyncTestBase. It creates an integration of the test plug-in
 * over REST, then watches the Quartz job whose name is the integration id in the integration task
 * group. The first test expects the job to run at once and write a Success report back, and
 * expects a job whose integration was removed from the store to drop itself when fired. The second
 * expects a disabled integration to get no job until it is enabled, and to lose that job when it
 * is deleted over REST.
 */
package com.ibm.cloud.torrotix.sync.plugin.quartz;

import static com.ibm.cloud.torrotix.sync.TestStore.eventually;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Integrations created over REST, run by the service's Quartz scheduler.
 */
class ScheduledIntegrationTest extends SyncTestBase {
    /**
     * Used to tell when a run has finished, not just started.
     */
    @Autowired
    private PluginHelper pluginHelper;
    @Autowired
    private Scheduler scheduler;

    /** Creates an integration of the test plug-in over REST and answers its id. */
    String create(String extra) throws Exception {
        // extra is spliced inside the JSON object after properties, for example ", \"disabled\":
        // true"; an empty string gives a plain enabled integration.
        String plugin = loadPlugin("hello_1").getId().toString();
        String created = api("POST", "/api/integrations", "{\"name\": \"greet\", \"plugin\": \"" + plugin
                + "\", \"properties\": {\"greeting\": \"Hi\", \"person\": \"Bob\"}" + extra + "}").body();
        // The new integration's id is read from the "id" field of the create response.
        return JsonParser.parseString(created).getAsJsonObject().get("id").getAsString();
    }

    @Test
    void runsAtOnceWritesTheResultBackAndIsDroppedOnceDeletedFromTheStore() throws Exception {
        UUID id = UUID.fromString(create(""));
        JobKey job = new JobKey(id.toString(), JobSchedulerFactory.TASK_GROUP_INTEGRATION);
        // Waiting for both a report and the end of the run makes sure the GET below sees the final
        // result.
        assertTrue(eventually(() -> integrationDao.get(id).getLastExecutionReport() != null
                && !pluginHelper.isIntegrationRunning(id)));
        String stored = api("GET", "/api/integrations/" + id, null).body();
        // "Hi, Bob" is built from the greeting and person properties set in create.
        assertTrue(stored.contains("\"lastExecutionStatus\":\"Success\"") && stored.contains("Hi, Bob"));

        // Deleting through the DAO bypasses the REST endpoint, so the job is still scheduled;
        // firing it is expected to make the job remove itself.
        integrationDao.delete(integrationDao.get(id));
        scheduler.triggerJob(job);
        assertTrue(eventually(() -> !scheduler.checkExists(job)));
    }

    @Test
    void aDisabledIntegrationIsScheduledOnlyOnceEnabled() throws Exception {
        String id = create(", \"disabled\": true");
        JobKey job = new JobKey(id, JobSchedulerFactory.TASK_GROUP_INTEGRATION);
        // A disabled integration gets no job at create time.
        assertFalse(scheduler.checkExists(job));

        // The disable endpoint takes a form field; disable=false enables the integration, which
        // schedules its job.
        assertEquals(200, send(http, "POST", "/api/integrations/" + id + "/disable", "disable=false",
                "Authorization", "CloudSyncToken " + register(),
                "Content-Type", "application/x-www-form-urlencoded").statusCode());
        assertTrue(scheduler.checkExists(job));
        // Deleting over REST removes the job at once, without waiting for it to fire.
        assertEquals(204, api("DELETE", "/api/integrations/" + id, null).statusCode());
        assertFalse(scheduler.checkExists(job));
    }
}
