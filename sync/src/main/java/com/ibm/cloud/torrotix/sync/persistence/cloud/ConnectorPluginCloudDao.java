/*
 * DAO for connector plugins stored under the plugins path of the remote store, built on CloudDao's
 * request handling. Besides the inherited lookup by id, it reads a plugin by id and version, or
 * the latest version, from longer URLs. Request bodies are written by a JsonSerializer given the
 * fixed association list, and responses are read by a plain Gson with no custom adapters.
 */
package com.ibm.cloud.torrotix.sync.persistence.cloud;

import com.google.gson.Gson;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.UICommandDefinition;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.resources.json.Association;
import com.ibm.cloud.torrotix.sync.resources.json.JsonSerializer;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.persistence.PersistenceException;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;

import okhttp3.Response;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ConnectorPluginCloudDao extends CloudDao<ConnectorPlugin> {

    /**
     * Each entry pairs a model class with some of its field names; the array is passed to every
     * serializer this DAO creates.
     */
    private final static Association[] associations = {
        new Association(Plugin.class, "commands"),
        new Association(Command.class, "propSheetDef", "type", "uiCommandDefinition"),
        new Association(PropSheetDef.class, "propDefs"),
        new Association(UICommandDefinition.class, "propSheetDef", "fields"),
        new Association(UIFieldDefinition.class, "propDef", "children"),
        new Association(PropDef.class, "allowedValues", "httpPropInfo", "scriptedPropInfo")
    };

    /**
     * A single shared instance, since a Gson object can be reused across calls and threads.
     */
    private final static Gson deserializer = new Gson();

    @Inject
    public ConnectorPluginCloudDao(@Value("${syncStoreUrl}") String baseUrl) {
        super(baseUrl);
    }

    @Override
    protected String getUrlPath() {
        return "plugins";
    }

    /**
     * Requests <path>/<pluginId>/<version>, such as plugins/abc/3, with the same 404 and status
     * handling as get. A null version fails at toString before any request is sent. The body is
     * read into ConnectorPlugin by a new plain Gson, not the shared one.
     */
    public Plugin getPlugin(String pluginId, Long pluginVersion) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath()).path(pluginId).path(pluginVersion.toString())
                .build();

            Response response = httpGet(url.toString());
            try {
                if (response.code() == 200) {
                    Gson g = new Gson();
                    return g.fromJson(response.body().charStream(), type);
                }
                else if (response.code() == 404 && "NOT_FOUND".equals(response.header("x-cloud-sync-store"))) {
                    return null;
                }
                else {
                    throw new PersistenceException("Get failed. Received unexpected status code: " + response.code());
                }
            }
            finally {
                if (response != null) {
                    response.body().close();
                }
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }

    /**
     * Works like getPlugin but without the version segment, such as plugins/abc, so the store
     * decides which version it returns.
     */
    public Plugin getLatestPluginVersion(String pluginId) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath()).path(pluginId)
                .build();

            Response response = httpGet(url.toString());
            try {
                if (response.code() == 200) {
                    Gson g = new Gson();
                    return g.fromJson(response.body().charStream(), type);
                }
                else if (response.code() == 404 && "NOT_FOUND".equals(response.header("x-cloud-sync-store"))) {
                    return null;
                }
                else {
                    throw new PersistenceException("Get failed. Received unexpected status code: " + response.code());
                }
            }
            finally {
                if (response != null) {
                    response.body().close();
                }
            }
        } catch (IOException e) {
            throw new PersistenceException(e);
        }
    }
    
    /**
     * Builds a new serializer on each call, with no type adapter map; it is public here although
     * CloudDao declares it protected.
     */
    @Override
    public JsonSerializer getSerializer() {
        return new JsonSerializer(null, associations);
    }
    
    @Override
    protected Gson getDeserializer() {
        return deserializer;
    }
}
