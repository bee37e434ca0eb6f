/*
 * DAO for integrations under the integrations path. The single injected
 * ConnectorPluginRefTypeAdapter serves both directions, so an integration's plugin is written as
 * its id and turned back into a full plugin, through a further request, when read.
 */
package com.ibm.cloud.torrotix.sync.persistence.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.resources.json.Association;
import com.ibm.cloud.torrotix.sync.resources.json.JsonSerializer;
import com.torrotix.air.property.prop_sheet.PropSheet;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class IntegrationCloudDao extends CloudDao<Integration> {

    /**
     * Names the Integration fields plugin, propSheet and templatePropSheet and three PropSheet
     * fields; the array is handed to every serializer.
     */
    private final static Association[] associations = {
        new Association(Integration.class, "plugin", "propSheet", "templatePropSheet"),
        new Association(PropSheet.class, "propSheetDefId", "propValues", "templatePropSheetId")
    };

    private final Gson deserializer;
    /**
     * Maps ConnectorPlugin to the reference adapter and is passed to each serializer, so writes
     * match what the deserializer reads.
     */
    private final Map<Class<?>, Object> typeAdapterMap = new HashMap<>();

    @Inject
    public IntegrationCloudDao(@Value("${syncStoreUrl}") String baseUrl, ConnectorPluginRefTypeAdapter pluginTypeAdapter) {
        super(baseUrl);
        
        typeAdapterMap.put(ConnectorPlugin.class, pluginTypeAdapter);
        deserializer = new GsonBuilder().registerTypeAdapter(ConnectorPlugin.class, pluginTypeAdapter).create();
    }

    @Override
    protected String getUrlPath() {
        return "integrations";
    }

    @Override
    protected JsonSerializer getSerializer() {
        return new JsonSerializer(typeAdapterMap, associations);
    }
    
    @Override
    protected Gson getDeserializer() {
        return deserializer;
    }
}
