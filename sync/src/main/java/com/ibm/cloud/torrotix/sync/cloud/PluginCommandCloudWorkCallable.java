/*
 * Checks a plug-in command work item on the listener thread and queues the actual run. call
 * resolves the latest version of the plug-in, the command on it and the optional integration, then
 * copies the props and env objects into string maps. It submits a CloudWorkRunnable to the shared
 * executor and returns started at once. The runnable later sends success or failed under the same
 * id, so the requester gets two results per accepted item. A problem found before queuing returns
 * failed, and nothing is queued.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginCommandCloudWorkCallable extends CloudWorkCallable {

    private static final Logger log = LoggerFactory.getLogger(PluginCommandCloudWorkCallable.class);

    private final ConnectorPluginCloudDao pluginDao;
    private final IntegrationCloudDao integrationsDao;
    private final PluginHelper helper;
    private final ExecutorService executor;

    public PluginCommandCloudWorkCallable(ConnectorPluginCloudDao pluginDao, IntegrationCloudDao integrationsDao,
            PluginHelper helper, ExecutorService executor, CloudWorkRequester requester, JSONObject work, String id) {
        super(requester, work, id);
        this.pluginDao = pluginDao;
        this.integrationsDao = integrationsDao;
        this.helper = helper;
        this.executor = executor;
    }

    @Override
    public WorkResult call() {

        try {
            // plugin_id and integration_id are optional and read as an empty string when absent;
            // plugin_command is required, and a missing one throws JSONException and ends as
            // failed.
            String pluginId = work.optString("plugin_id");
            String pluginCommand = work.getString("plugin_command");
            String integrationId = work.optString("integration_id");

            log.info("Processing work request {} to run command {} of plug-in {}", id, pluginCommand, pluginId);

            JSONObject props = work.optJSONObject("props");
            JSONObject env = work.optJSONObject("env");

            // The id resolves to the latest stored version; a null lookup result fails the item
            // with a not-found message.
            Plugin plugin = pluginDao.getLatestPluginVersion(pluginId);
            if (plugin == null) {
                throw new Exception("Plug-in with id '" + pluginId + "' not found");
            }

            Command command = plugin.getCommandByName(pluginCommand);
            if (command == null) {
                throw new Exception("Command with name '" + pluginCommand + "' not found on plug-in with id '" + pluginId + "'");
            }

            UUID integrationUuid = null;
            Integration integration = null;
            // A blank integration id skips the integration; a non-blank one must parse as a UUID
            // and exist, or the item fails.
            if (StringUtils.isNotBlank(integrationId)) {
                try {
                    integrationUuid = UUID.fromString(integrationId);
                } catch (IllegalArgumentException e) {
                    throw new Exception("Integration id '" + integrationId + "' invalid");
                }

                integration = integrationsDao.get(integrationUuid);
                if (integration == null) {
                    throw new Exception("Integration id '" + integrationId + "' not found");
                }
            }

            Map<String, String> pluginProps = new HashMap<String, String>();
            Map<String, String> envProps = new HashMap<String, String>();
            jsonToMap(props, pluginProps);
            jsonToMap(env, envProps);

            // The resolved plug-in id and command name are passed rather than the objects
            // themselves, and the source is null.
            CloudWorkRequest request = new CloudWorkRequest(requester, helper, pluginDao, plugin.getId(),
                    command.getName(), null, pluginProps, envProps, integrationsDao, integrationUuid, id);

            // Rejection by a shut-down executor is caught below and reported as failed.
            executor.execute(new CloudWorkRunnable(request));

            return new WorkResult(WorkStatus.started, "");
        }
        catch (Exception e) {
            log.error("Failed to execute work reqeust", e);
            return new WorkResult(WorkStatus.failed, e.toString());
        }
    }

    /**
     * Copies each top-level key of the object into the map, reading values with getString; a null
     * object leaves the map empty, and a JSONException aborts the whole item as failed.
     */
    void jsonToMap(JSONObject json, Map<String, String> map) throws JSONException {
        if (json == null) {
            return;
        }

        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = json.getString(key);
            map.put(key, value);
        }
    }

}
