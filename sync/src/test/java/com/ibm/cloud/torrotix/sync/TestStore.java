package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.stubs.CloudStandIn;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginRefTypeAdapter;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * The stand-in cloud in-process on free ports, a sync (sync-1) registered with it in the
 * sync.properties of a storage dir, and the service's DAOs on its store.
 */
public final class TestStore {
    public final CloudStandIn standIn;
    public final ConnectorPluginCloudDao pluginDao;
    public final IntegrationCloudDao integrationDao;

    public TestStore(File storageDir) throws IOException {
        int port = freePort();
        standIn = CloudStandIn.start("--port", "" + port, "--socket-port", "" + freePort());
        Properties props = SyncApplicationProperties.loadProperties(storageDir);
        props.setProperty("sync.id", "sync-1");
        props.setProperty("sync.token", standIn.issueToken("sync-1"));
        String store = "http://localhost:" + port + "/store";
        pluginDao = new ConnectorPluginCloudDao(store);
        integrationDao = new IntegrationCloudDao(store, new ConnectorPluginRefTypeAdapter(pluginDao));
    }

    public void stop() {
        standIn.stop();
    }

    /** Waits up to 20 s for the condition and answers it. */
    public static boolean eventually(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        return condition.call();
    }

    public static int freePort() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            return server.getLocalPort();
        }
    }
}
