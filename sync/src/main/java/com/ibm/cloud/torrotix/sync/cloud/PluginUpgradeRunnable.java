/*
 * Downloads a plug-in archive from the work item's url and stores it in a temporary zip file.
 * PluginLoader then loads it into the plugins/repo folder under the application's storage
 * directory. The runnable works on the shared executor after PluginUpgradeCloudWorkCallable has
 * already returned started, and it reports its outcome as success or failed under the work id.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.loader.PluginLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginUpgradeRunnable implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(PluginUpgradeRunnable.class);

    private final SyncApplication app;
    /**
     * Each entry is a full header line such as "X-Token: abc"; the array may be null.
     */
    private final JSONArray headersArray;
    private final String id;
    private final IntegrationCloudDao integrationDao;
    private final ConnectorPluginCloudDao pluginDao;
    private final CloudWorkRequester requester;
    private final String url;

    public PluginUpgradeRunnable(CloudWorkRequester requester, ConnectorPluginCloudDao pluginDao,
            IntegrationCloudDao integrationDao, SyncApplication app, String url, JSONArray headersArray,
            String id) {
        this.requester = requester;
        this.pluginDao = pluginDao;
        this.integrationDao = integrationDao;
        this.app = app;
        this.url = url;
        this.headersArray = headersArray;
        this.id = id;
    }

    @Override
    public void run() {

        try {
            Headers.Builder headerBuilder = new Headers.Builder();
            // headers are optional in the work request
            if (headersArray != null) {
                for (int i = 0; i < headersArray.length(); i++) {
                    // Headers.Builder.add splits the line at the colon and throws
                    // IllegalArgumentException when there is none, which ends the run as failed.
                    headerBuilder.add(headersArray.getString(i));
                }
            }
            Headers headers = headerBuilder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .headers(headers)
                    .build();

            OkHttpClient client = new OkHttpClient.Builder().build();

            Response response = client.newCall(request).execute();

            // Any non-2xx status closes the response and fails with its code, for example
            // "Download request failed with status 404".
            if (!response.isSuccessful()) {
                response.close();
                throw new Exception("Download request failed with status " + response.code());
            }

            InputStream downloadStream = response.body().byteStream();

            File pluginDir = new File(app.getStorageDir(), "plugins");
            File pluginRepoDir = new File(pluginDir, "repo");

            // The archive is staged in the system temporary directory, with a plugin- prefix and a
            // .zip suffix, before loading.
            File stagePluginFile = File.createTempFile("plugin-", ".zip");
            try {
                // REPLACE_EXISTING is needed because createTempFile has already created the empty
                // target file; without it the copy would throw FileAlreadyExistsException.
                Files.copy(downloadStream, stagePluginFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                log.info("Loading " + stagePluginFile.getName() + "...");
                new PluginLoader(pluginDao, integrationDao, pluginRepoDir, stagePluginFile).loadPlugin();

                log.info("Work request {} completed with {}", id, WorkStatus.success);
                requester.sendResult(id, new WorkResult(WorkStatus.success, ""));
            } catch (IOException e) {
                log.error("Error downloading the new plug-in version", e);
                requester.sendResult(id, new WorkResult(WorkStatus.failed, e.toString()));
            } finally {
                if (downloadStream != null)
                    downloadStream.close();
            }
        } catch (Exception e) {
            log.error("Error processing work item", e);
            requester.sendResult(id, new WorkResult(WorkStatus.failed, e.toString()));
        }
    }
}
