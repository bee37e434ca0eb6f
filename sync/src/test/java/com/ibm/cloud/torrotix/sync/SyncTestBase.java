package com.ibm.cloud.torrotix.sync;

import static com.ibm.cloud.torrotix.sync.TestStore.eventually;

import com.ibm.cloud.torrotix.stubs.CloudStandIn;
import com.ibm.cloud.torrotix.sync.cloud.CloudSocketComponent;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginInitialization;
import com.ibm.cloud.torrotix.sync.plugin.loader.PluginLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The service on a random port, its storage in a temp dir, beside the stand-in cloud started
 * in-process on free ports. All subclasses share one context.
 */
@SpringBootTest(webEnvironment = WebEnvironment.RANDOM_PORT)
public abstract class SyncTestBase {
    protected static final File STORAGE_DIR;
    protected static final CloudStandIn CLOUD;
    protected static final String CLOUD_URL;
    private static final int SOCKET_PORT;

    static {
        try {
            STORAGE_DIR = Files.createTempDirectory("sync").toFile();
            System.setProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP, STORAGE_DIR.getPath());
            int cloudPort = TestStore.freePort();
            SOCKET_PORT = TestStore.freePort();
            CLOUD_URL = "http://localhost:" + cloudPort;
            CLOUD = CloudStandIn.start("--port", "" + cloudPort, "--socket-port", "" + SOCKET_PORT,
                    "--user", "admin", "--files", STORAGE_DIR.getPath());
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @DynamicPropertySource
    static void cloudUrls(DynamicPropertyRegistry registry) {
        registry.add("registrationUrl", () -> CLOUD_URL);
        registry.add("syncStoreUrl", () -> CLOUD_URL + "/store");
        registry.add("cloudSocketUrl", () -> "http://localhost:" + SOCKET_PORT);
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected CloudSocketComponent socket;
    @Autowired
    protected ConnectorPluginCloudDao pluginDao;
    @Autowired
    protected IntegrationCloudDao integrationDao;
    @Autowired
    private PluginInitialization plugins;

    /** Keeps the session cookie, follows no redirect. */
    protected final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** Other tests in this JVM may load another sync.properties: take the service's back. */
    @BeforeEach
    void loadServiceProperties() throws IOException {
        SyncApplicationProperties.loadProperties(STORAGE_DIR);
    }

    /** A browser: keeps the session cookie and follows redirects. */
    protected static HttpClient browser() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /** Registers the sync with the stand-in unless it is, and answers its token. */
    protected String register() throws IOException {
        if (!socket.isRegistered()) {
            socket.setRegistration(CLOUD.issueToken(socket.getSyncId()), "admin", "test");
        }
        return socket.getSyncToken();
    }

    /** Registers the sync and loads the test plug-in folder into the service's store. */
    protected Plugin loadPlugin(String folder) throws Exception {
        return loadPlugin(TestPlugins.files(folder));
    }

    /** Registers the sync and loads the plug-in of these files (name to text). */
    protected Plugin loadPlugin(Map<String, String> files) throws Exception {
        register();
        return new PluginLoader(pluginDao, integrationDao, plugins.getPluginRepoDir(),
                TestPlugins.zip(STORAGE_DIR, files)).loadPlugin();
    }

    protected void unregister() {
        SyncApplicationProperties.getProperties().remove(SyncApplicationProperties.SYNC_TOKEN);
    }

    protected HttpResponse<String> send(HttpClient client, String method, String url, String body,
            String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(
                url.startsWith("http") ? url : "http://localhost:" + port + url))
                .method(method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), BodyHandlers.ofString());
    }

    /** A JSON request to the service with the sync's token. */
    protected HttpResponse<String> api(String method, String path, String json) throws Exception {
        return send(http, method, path, json, "Authorization", "CloudSyncToken " + register(),
                "Content-Type", "application/json");
    }

    protected static Properties storedProperties() throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(new File(STORAGE_DIR, "sync.properties"))) {
            props.load(in);
        }
        return props;
    }

    /** Waits up to 20 s for count results of the cloud work id; answers "status description" of each. */
    protected static List<String> workResults(String id, int count) throws Exception {
        eventually(() -> workResults(id).size() >= count);
        return workResults(id);
    }

    private static List<String> workResults(String id) {
        return CLOUD.getResults().stream().filter(r -> r.get("id").getAsString().equals(id))
                .map(r -> (r.get("status").getAsString() + " " + r.get("description").getAsString()).trim())
                .collect(Collectors.toList());
    }
}
