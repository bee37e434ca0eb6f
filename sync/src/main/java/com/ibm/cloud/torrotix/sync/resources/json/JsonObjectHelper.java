/*
 * Deep-copies a Gson JsonObject by serializing it to text and parsing that text back.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonObjectHelper {

    public static JsonObject clone(JsonObject original) {
        return new JsonParser().parse(original.toString()).getAsJsonObject();
    }
}
