/*
 * Builds the plug-in stack by hand, without a Spring context. A TestStore supplies the cloud store
 * and DAOs, PluginInitialization and a Groovy installation feed a PluginHelper, and
 * IntegrationsResource is called directly. Each test loads a variant of the hello_1 plug-in by
 * rewriting its plugin.xml text. It then either runs an integration now and reads the JSON status
 * and message, or asks for the values of the person property to check filtering, the items range
 * and the Content-Range header. All tests share the one temp dir and store set up before the first
 * test.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.GroovyInstallation;
import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.TestPlugins;
import com.ibm.cloud.torrotix.sync.TestStore;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.plugin.loader.PluginLoader;
import com.ibm.cloud.torrotix.sync.resources.CSResource;
import com.ibm.cloud.torrotix.sync.resources.IntegrationsResource;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Run now and resolve values on the test plug-in, through IntegrationsResource, PluginHelper and
 * the plug-in runtime, with the stand-in sync store.
 */
class RunStepTest {
    @TempDir
    static File dir;
    static TestStore store;
    static ConnectorPluginCloudDao pluginDao;
    static IntegrationCloudDao dao;
    static PluginInitialization plugins;
    static IntegrationsResource resource;

    @BeforeAll
    static void start() throws Exception {
        // Set before the store and application objects are created, so all of them see this temp
        // dir.
        System.setProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP, dir.getPath());
        store = new TestStore(dir);
        pluginDao = store.pluginDao;
        dao = store.integrationDao;

        SyncApplication app = new SyncApplication();
        plugins = new PluginInitialization(pluginDao, dao, app);
        GroovyInstallation groovy = new GroovyInstallation(app, new DefaultResourceLoader());
        // Installed once for all tests, which is what lets aGroovyStepRuns use ${GROOVY_HOME} in
        // its command.
        groovy.installGroovyIfNeeded();
        PluginHelper helper = new PluginHelper(plugins, groovy, new MockEnvironment(), "8080");
        resource = new IntegrationsResource(pluginDao, helper, dao, null);
    }

    @AfterAll
    static void stop() {
        // Stops the cloud that TestStore started, then clears the property so later test classes
        // in the same JVM do not inherit this temp dir.
        store.stop();
        System.clearProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP);
    }

    /**
     * Loads the test plug-in with the extra files given, its plugin.xml changed by the pairs of
     * texts given.
     */
    static ConnectorPlugin load(Map<String, String> extra, String... fromTo) throws Exception {
        Map<String, String> files = TestPlugins.files("hello_1");
        // fromTo holds pairs applied in order, so a later pair sees earlier edits; an odd count
        // fails on the missing fromTo[i + 1].
        for (int i = 0; i < fromTo.length; i += 2) {
            files.put("plugin.xml", files.get("plugin.xml").replace(fromTo[i], fromTo[i + 1]));
        }
        // Extra files are added after the edits and replace any file of the same name, plugin.xml
        // included.
        files.putAll(extra);
        // Each zip gets a random name, so repeated loads into the same dir never overwrite each
        // other.
        File zip = TestPlugins.zip(dir, files);
        return (ConnectorPlugin) new PluginLoader(pluginDao, dao, plugins.getPluginRepoDir(), zip).loadPlugin();
    }

    static JsonObject runNow(ConnectorPlugin plugin, String properties) throws Exception {
        Integration integration = new Integration();
        integration.setName("Greeter");
        integration.setPlugin(plugin);
        // The properties JSON is wrapped as the "properties" member, which is the shape
        // updatePropSheetFromJson reads.
        CSResource.updatePropSheetFromJson(integration,
                JsonParser.parseString("{\"properties\": " + properties + "}").getAsJsonObject());
        // The integration must be stored before runIntegration, which looks it up by id; an
        // unknown id answers 404, as the first test shows.
        dao.create(integration);
        Response response = resource.runIntegration(integration.getId().toString());
        JsonObject result = (JsonObject) response.getEntity();
        // Run now also records the run time on the stored integration, and the answer's
        // lastExecution must match that stored value.
        assertEquals(result.get("lastExecution").getAsLong(), dao.get(integration.getId()).getLastExecution());
        return result;
    }

    @Test
    void runNowAnswersTheStepsOutputOrItsError() throws Exception {
        ConnectorPlugin plugin = load(Map.of());

        JsonObject ok = runNow(plugin, "{\"greeting\": \"Hi\", \"person\": \"bob\", \"mark\": \".\"}");
        assertEquals("Success", ok.get("status").getAsString());
        assertTrue(ok.get("message").toString().contains("Hi, bob."), ok.toString());

        // Without a greeting the step fails, and its error output becomes the message.
        JsonObject failed = runNow(plugin, "{\"person\": \"bob\"}");
        assertEquals("Failed", failed.get("status").getAsString());
        assertTrue(failed.get("message").toString().contains("No greeting given"), failed.toString());

        assertEquals(404, resource.runIntegration(UUID.randomUUID().toString()).getStatus());
    }

    @Test
    void aStepThatCannotStartFails() throws Exception {
        // The pairs give the plug-in its own id and swap the interpreter for a path that does not
        // exist, so the process cannot start and the exception text becomes the message.
        ConnectorPlugin plugin = load(Map.of(), "example.hello", "example.broken", "/bin/sh", "/no/such/program");
        JsonObject failed = runNow(plugin, "{\"greeting\": \"Hi\"}");
        assertEquals("Failed", failed.get("status").getAsString());
        assertTrue(failed.get("message").toString().contains("Cannot run program"), failed.toString());
    }

    @Test
    void aGroovyStepRuns() throws Exception {
        // The pairs swap in the Groovy interpreter and script; the script prints whether
        // INPUT_PROPS is set, so "true" shows the step received its input properties through the
        // environment.
        ConnectorPlugin plugin = load(
                Map.of("hello.groovy", "println \"Groovy sees ${System.getenv('INPUT_PROPS') != null}\""),
                "example.hello", "example.groovy", "/bin/sh", "${GROOVY_HOME}/bin/groovy", "hello.sh", "hello.groovy");
        JsonObject ok = runNow(plugin, "{\"greeting\": \"Hi\"}");
        assertTrue(ok.get("message").toString().contains("Groovy sees true"), ok.toString());
    }

    @Test
    void resolveValuesFiltersAndCutsTheSourceStepsList() throws Exception {
        String pluginId = load(Map.of()).getId().toString();
        UriInfo query = Mockito.mock(UriInfo.class);
        Mockito.when(query.getQueryParameters()).thenReturn(new MultivaluedHashMap<>());

        MockHttpServletResponse response = new MockHttpServletResponse();
        // items=0-1 asks for the first two values; the Content-Range answer 0-1/3 gives the range
        // sent and the total of three.
        String values = resource.resolveTransientPropertyValues("person", pluginId, "Say hello", null,
                "items=0-1", response, query, null);
        assertEquals("[{\"label\":\"Alice\",\"value\":\"alice\"},{\"label\":\"Bob\",\"value\":\"bob\"}]", values);
        assertEquals("0-1/3", response.getHeader("Content-Range"));

        // With the filter C* and no range, the full filtered list comes back, here only Carol.
        values = resource.resolveTransientPropertyValues("person", pluginId, "Say hello", "C*",
                null, new MockHttpServletResponse(), query, null);
        assertEquals("[{\"label\":\"Carol\",\"value\":\"carol\"}]", values);
    }

    @Test
    void resolveValuesRunsTheSourceItsParametersNameOnAStepWithAGroup() throws Exception {
        // This variant makes the source step's command take ${list} from the query parameters and
        // adds a mappingBox property group to the step.
        String pluginId = load(Map.of(), "example.hello", "example.which", "List names\" data", "List ${list}\" data",
                "<properties>", "<properties><property-group type=\"mappingBox\" name=\"map\" title=\"Map\" description=\"\"/>")
                .getId().toString();
        UriInfo query = Mockito.mock(UriInfo.class);
        Mockito.when(query.getQueryParameters()).thenReturn(new MultivaluedHashMap<>(Map.of("list", "names")));
        assertTrue(resource.resolveTransientPropertyValues("person", pluginId, "Say hello", null, null,
                new MockHttpServletResponse(), query, null).contains("alice"));

        // Another source step: the values of the first one are not answered from the cache.
        Mockito.when(query.getQueryParameters()).thenReturn(new MultivaluedHashMap<>(Map.of("list", "nobody")));
        // An empty array shows that the source ran again with list=nobody instead of reusing the
        // answer for list=names.
        assertEquals("[]", resource.resolveTransientPropertyValues("person", pluginId, "Say hello", null, null,
                new MockHttpServletResponse(), query, null));
    }
}
