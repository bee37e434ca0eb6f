/*
 * Gson adapter that stores a connector plugin as a reference by id. When reading, it fetches the
 * full plugin through ConnectorPluginCloudDao, so each reference read costs one HTTP request.
 */
package com.ibm.cloud.torrotix.sync.persistence.cloud;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.torrotix.air.i18n.TranslateUtil;

import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class ConnectorPluginRefTypeAdapter extends TypeAdapter<ConnectorPlugin> {

    private final ConnectorPluginCloudDao dao;

    @Inject
    public ConnectorPluginRefTypeAdapter(ConnectorPluginCloudDao dao) {
        this.dao = dao;
    }
    
    /**
     * Writes {"plugin_id": "<uuid>"}; a null plugin becomes an empty object {} rather than JSON
     * null.
     */
    @Override
    public void write(JsonWriter out, ConnectorPlugin plugin) throws IOException {
        out.beginObject();
        if (plugin != null) {
            out.name("plugin_id").value(plugin.getId().toString());
        }
        out.endObject();
    }

    /**
     * Accepts an object, a bare UUID string or null; any other token throws. An object may carry
     * several plugin_id or id keys: each is fetched in turn and the last result is kept, while
     * other keys are skipped. A malformed UUID throws from UUID.fromString, and a plugin the store
     * reports as missing reads as null.
     */
    @Override
    public ConnectorPlugin read(JsonReader in) throws IOException {
        ConnectorPlugin plugin = null;
        
        JsonToken nextToken = in.peek();
        if (JsonToken.BEGIN_OBJECT == nextToken) {
            in.beginObject();
            
            while (in.hasNext()) {
                String name = in.nextName();
                // The store's {"plugin_id": ..} or the plugin as the API shows it, with its "id".
                if ("plugin_id".equals(name) || "id".equals(name)) {
                    UUID id = UUID.fromString(in.nextString());
                    plugin = dao.get(id);
                }
                else {
                    in.skipValue();
                }
            }
            
            in.endObject();
        }
        else if (JsonToken.NULL == nextToken) {
            in.nextNull();
        }
        else {
            if (JsonToken.STRING != nextToken) {
                throw new IllegalStateException(
                        TranslateUtil.i18n("Input for an associated object should be null, a string, or an object with an 'id' property"));
            }
            
            UUID id = UUID.fromString(in.nextString());
            
            plugin = dao.get(id);
        }
        
        return plugin;
    }

}
