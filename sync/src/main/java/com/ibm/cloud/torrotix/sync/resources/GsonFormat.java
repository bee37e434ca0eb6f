/*
 * Serializes a model through a Gson instance whose exclusion strategy is built from the output
 * associations and which registers every entry of typeAdapters.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.ibm.cloud.torrotix.sync.resources.json.AssocExclusionStrategy;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GsonFormat<T> extends Format<T> {
    protected Map<Type, Object> typeAdapters = new HashMap<Type, Object>();
    
    private Gson gson;

    /**
     * Gson is built once on first use and cached, so typeAdapters and the output associations must
     * be set before the first buildJson; later changes are not seen.
     */
    protected Gson getGson() {
        if (gson != null) {
            return gson;
        }

        GsonBuilder gBuilder = new GsonBuilder()
            .addSerializationExclusionStrategy(new AssocExclusionStrategy(getOutputAssociations()));

        for (Map.Entry<Type, Object> entry : typeAdapters.entrySet()) {
            gBuilder.registerTypeAdapter(entry.getKey(), entry.getValue());
        }

        return gson = gBuilder.create();
    }

    @Override
    public JsonObject buildJson(T model) {
        // getAsJsonObject means the model must serialize to a JSON object; an array or primitive
        // result throws.
        return getGson().toJsonTree(model).getAsJsonObject();
    }
}
