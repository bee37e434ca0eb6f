/*
 * Base for Gson serializers that turn a model into a JSON object, holding two arrays of
 * associations: those that appear in the output and those needed only for joins in queries.
 * Subclasses supply buildJson for one model, and serialize, writeJson and the Iterable overload
 * all delegate to it.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ibm.cloud.torrotix.sync.resources.json.Association;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class Format<T> implements JsonSerializer<T> {
    protected Association[] outputAssociations = new Association[0];
    protected Association[] joinOnlyAssociations = new Association[0];

    @Override
    public JsonElement serialize(T model, Type requestType, JsonSerializationContext context) {
        return buildJson(model);
    }

    /**
     * The associations that have to be included.
     */
    public List<Association> getOutputAssociations() {
        // Arrays.asList gives a fixed-size view backed by the array, so callers cannot add to or
        // remove from the result.
        return Arrays.asList(outputAssociations);
    }

    /**
     * The associations that have to be fetched in queries. This includes
     * output associations and those that are not output.
     */
    public List<Association> getJoinAssociations() {
        // Output associations come first, then the join-only ones, and the list is sized up front
        // to hold both; with one of each, the result has two entries in that order.
        List<Association> associations =
                new ArrayList<Association>(outputAssociations.length + joinOnlyAssociations.length);
        associations.addAll(getOutputAssociations());
        associations.addAll(Arrays.asList(joinOnlyAssociations));
        return associations;
    }

    public String writeJson(T model) {
        return buildJson(model).toString();
    }

    public abstract JsonObject buildJson(T model);

    /**
     * Builds one JSON object per model, in iteration order; an empty Iterable gives an empty
     * array.
     */
    public JsonArray buildJson(Iterable<? extends T> models) {
        JsonArray ja = new JsonArray();
        for (T model : models) {
            ja.add(buildJson(model));
        }
        return ja;
    }
}
