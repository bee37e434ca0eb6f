/*
 * Drives the running service through work that the in-process cloud pushes over its socket, then
 * reads back the work_result entries that cloud collected for each work id. The tests cover
 * plug-in steps run with inline properties, integration properties or an environment map, the
 * result cache keyed by work id, unknown work types and plug-ins, and plug-in upgrades downloaded
 * from a URL. Each result is compared as "status description", so a result with an empty
 * description shows as just its status.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.SyncTestBase;
import com.ibm.cloud.torrotix.sync.TestPlugins;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Work sent by the stand-in cloud over the running service's socket, answered with work_result.
 */
class CloudWorkListenerTest extends SyncTestBase {

    /** Queues the work items on the stand-in, which tells the service over the socket. */
    void send(String items) throws Exception {
        // register() does nothing once the sync is registered, so every send can call it safely.
        register();
        // The items are wrapped into a JSON array; their single quotes are accepted because Gson's
        // parseString parses leniently.
        CLOUD.addWork(JsonParser.parseString("[" + items + "]").getAsJsonArray());
    }

    @Test
    void runsAPluginStepWithItsOrItsIntegrationsPropertiesAndCachesByWorkId() throws Exception {
        ConnectorPlugin plugin = (ConnectorPlugin) loadPlugin("hello_1");
        Integration integration = new Integration();
        integration.setName("Greeter");
        integration.setPlugin(plugin);
        integration.getPropSheet().setPropValue("greeting", "Hi");
        integrationDao.create(integration);
        // item is left unclosed so each send can append more fields and the closing brace.
        String item = "{'id': 'run', 'type': 'plugin', 'plugin_id': 'com.example.hello',"
                + " 'plugin_command': 'Say hello'";

        send(item + ", 'props': {'greeting': 'Hi'}}, " + item.replace("run", "withIntegration")
                + ", 'integration_id': '" + integration.getId() + "'}");
        assertEquals(List.of("started", "success"), workResults("run", 2));
        assertEquals(List.of("started", "success"), workResults("withIntegration", 2));

        // Without a greeting the step fails: the cache answers the same id without running it.
        send(item + "}");
        assertEquals(List.of("started", "success", "started"), workResults("run", 3));
        send(item + ", 'ignore_cache': true}");
        // ignore_cache forces a real run without a greeting: four started results and then a
        // failure, whose text is checked only by prefix and content because it carries the error
        // output.
        List<String> again = workResults("run", 5);
        assertEquals(List.of("started", "success", "started", "started"), again.subList(0, 4));
        assertTrue(again.get(4).startsWith("failed") && again.get(4).contains("No greeting given"), again.get(4));
    }

    @Test
    void passesTheWorkItemsEnvironmentToTheStep() throws Exception {
        Map<String, String> files = TestPlugins.files("hello_1");
        files.put("plugin.xml", files.get("plugin.xml").replace("com.example.hello", "com.example.env"));
        // The replaced script exits non-zero unless GREETING is Hi, so a success proves the env
        // map reached the step's process.
        files.put("hello.sh", "[ \"$GREETING\" = Hi ]");
        loadPlugin(files);

        send("{'id': 'env', 'type': 'plugin', 'plugin_id': 'com.example.env', 'plugin_command': 'Say hello',"
                + " 'env': {'GREETING': 'Hi'}}");
        assertEquals(List.of("started", "success"), workResults("env", 2));
    }

    @Test
    void anUnknownTypeOrPluginFails() throws Exception {
        send("{'id': 'unknownType', 'type': 'teleport'},"
                + " {'id': 'noPlugin', 'plugin_id': 'com.example.none', 'plugin_command': 'Say hello'}");
        // These failures come without a started result, and their description includes the
        // exception's class name.
        assertEquals(List.of("failed java.lang.Exception: Unrecognized work type: teleport"),
                workResults("unknownType", 1));
        assertEquals(List.of("failed java.lang.Exception: Plug-in with id 'com.example.none' not found"),
                workResults("noPlugin", 1));
    }

    @Test
    void upgradesAPluginFromAUrl() throws Exception {
        Map<String, String> files = TestPlugins.files("hello_2");
        files.put("plugin.xml", files.get("plugin.xml").replace("com.example.hello", "com.example.upgraded"));
        // The zip is written into the storage dir, which the cloud serves under /files/ because
        // SyncTestBase started it with --files on that dir.
        String url = CLOUD_URL + "/files/" + TestPlugins.zip(STORAGE_DIR, files).getName();

        send("{'id': 'upgrade', 'type': 'plugin-upgrade', 'url': '" + url + "'},"
                + " {'id': 'upgradeMissing', 'type': 'plugin-upgrade', 'url': '" + CLOUD_URL + "/files/none.zip'}");
        assertEquals(List.of("started", "success"), workResults("upgrade", 2));
        assertEquals(List.of("started", "failed java.lang.Exception: Download request failed with status 404"),
                workResults("upgradeMissing", 2));
        // Read after both results arrive, so the store already holds the upgraded plug-in.
        assertEquals(2L, pluginDao.getLatestPluginVersion("com.example.upgraded").getPluginVersion());
    }
}
