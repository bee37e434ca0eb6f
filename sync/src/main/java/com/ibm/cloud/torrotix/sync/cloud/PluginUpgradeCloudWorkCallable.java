/*
 * Accepts a plug-in upgrade work item. It reads the download url and the optional headers array,
 * queues a PluginUpgradeRunnable on the shared executor and returns started at once. The runnable
 * later sends the final success or failed result under the same id.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;

import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUpgradeCloudWorkCallable extends CloudWorkCallable {

    private static final Logger log = LoggerFactory.getLogger(PluginUpgradeCloudWorkCallable.class);

    private final ConnectorPluginCloudDao pluginDao;
    private final ExecutorService executor;
    private final IntegrationCloudDao integrationDao;
    private final SyncApplication app;

    public PluginUpgradeCloudWorkCallable(ConnectorPluginCloudDao pluginDao, IntegrationCloudDao integrationDao,
            SyncApplication app, ExecutorService executor, CloudWorkRequester requester, JSONObject work, String id) {
        super(requester, work, id);
        this.pluginDao = pluginDao;
        this.integrationDao = integrationDao;
        this.app = app;
        this.executor = executor;
    }

    @Override
    public WorkResult call() throws Exception {

        try {
            JSONArray headersArray = work.optJSONArray("headers");
            // A missing url becomes an empty string; nothing checks it here, so a bad url only
            // fails later, inside the runnable.
            String url = work.optString("url");

            log.info("Processing work request {} to update a plug-in from {}", id, url);

            executor.execute(new PluginUpgradeRunnable(requester, pluginDao, integrationDao, app, url, headersArray, id));

            return new WorkResult(WorkStatus.started, "");
        }
        catch (Exception e) {
            log.error("Failed to upgrade plug-in", e);
            return new WorkResult(WorkStatus.failed, e.toString());
        }
    }

}
