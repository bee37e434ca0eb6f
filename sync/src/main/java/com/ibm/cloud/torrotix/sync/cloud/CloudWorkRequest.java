/*
 * Carries every value needed to run one plug-in command later, off the listener thread. execute
 * reloads the plug-in by id and finds the command by name. It loads the integration only when an
 * id was given, then delegates to PluginHelper.executeStep. CloudWorkRunnable reads the map that
 * call returns.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;

import java.util.Map;
import java.util.UUID;

public class CloudWorkRequest {

    private final CloudWorkRequester requester;
    private final PluginHelper helper;
    private final ConnectorPluginCloudDao dao;
    private final UUID pluginId;
    private final String commandName;
    /**
     * Passed through unchanged to executeStep; PluginCommandCloudWorkCallable always supplies null
     * here.
     */
    private final String source;
    private final Map<String, String> params;
    private final Map<String, String> env;
    private final IntegrationCloudDao integrationsDao;
    private final UUID integrationId;
    /**
     * The work request id, which the runnable uses to address the final result.
     */
    private final String id;

    public CloudWorkRequest(CloudWorkRequester requester, PluginHelper helper, ConnectorPluginCloudDao dao,
            UUID pluginId, String commandName, String source, Map<String, String> params,
            Map<String, String> env, IntegrationCloudDao integrationsDao, UUID integrationId, String id) {
        this.requester = requester;
        this.helper = helper;
        this.dao = dao;
        this.pluginId = pluginId;
        this.commandName = commandName;
        this.source = source;
        this.params = params;
        this.env = env;
        this.integrationsDao = integrationsDao;
        this.integrationId = integrationId;

        this.id = id;
    }

    public CloudWorkRequester getRequester() {
        return requester;
    }

    public Map<String, String> execute() throws Exception {

        // The plug-in is fetched again by id at run time rather than reusing the instance that was
        // checked when the request was accepted.
        Plugin plugin = dao.get(pluginId);
        Command command = plugin.getCommandByName(commandName);

        Integration integration = null;
        // A null integration id means the command runs without an integration, and null is passed
        // on to executeStep.
        if (integrationId != null) {
            integration = integrationsDao.get(integrationId);
        }

        return helper.executeStep(plugin, command, source, params, env, integration, false);
    }

    public String getId() {
        return id;
    }

}
