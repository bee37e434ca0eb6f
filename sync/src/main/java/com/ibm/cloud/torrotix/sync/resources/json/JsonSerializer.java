/*
 * Wraps a Gson instance that writes JSON while leaving out static, transient and final fields and
 * each association field not explicitly listed. The constructor merges the given associations into
 * a class-to-names map and registers any supplied type adapters. It then builds Gson with the
 * inner strategy, which reads that map during serialization.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JsonSerializer {

    /**
     * Filled only in the constructor; the inner strategy looks up a field's declaring class here.
     */
    Map<Class<?>,Set<String>> assocNames = new HashMap<>();
    Gson gson;

    public JsonSerializer(Map<Class<?>,Object> typeAdapterMap, Association... associations) {
        // An explicit null array is tolerated and means no association is serialized.
        if (associations != null) {
            for (Association a : associations) {
                Set<String> names = assocNames.get(a.getEntityClass());
                if (names == null) {
                    names = new HashSet<>();
                    assocNames.put(a.getEntityClass(), names);
                }
                // Names for the same class from several Association objects accumulate into one
                // set.
                names.addAll(a.getPropertyNames());
            }
        }

        GsonBuilder builder = new GsonBuilder();

        if (typeAdapterMap != null) {
            for (Map.Entry<Class<?>, Object> entry : typeAdapterMap.entrySet()) {
                builder.registerTypeAdapter(entry.getKey(), entry.getValue());
            }
        }

        // This is the inner class, not the package-level strategy of the same name; it is
        // registered for serialization only, so deserialization is not filtered by it.
        builder.addSerializationExclusionStrategy(new AssocExclusionStrategy());

        gson = builder.create();
    }

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    class AssocExclusionStrategy implements ExclusionStrategy {
        @Override
        public boolean shouldSkipClass(Class<?> cls) {
            return false;
        }

        @Override
        public boolean shouldSkipField(FieldAttributes field) {
            if (field.hasModifier(Modifier.STATIC)) {
                return true;
            }
            if (field.hasModifier(Modifier.TRANSIENT)) {
                return true;
            }
            if (field.hasModifier(Modifier.FINAL)) {
                return true;
            }

            boolean result = false;

            if (Association.isAssociation(field)) {
                Class<?> key = field.getDeclaringClass();
                Set<String> names = assocNames.get(key);
                // A class with no entry, or a name missing from its set, skips the field; e.g.
                // with Association(Order.class, "items"), Order.items is written but an annotated
                // Order.customer is not.
                result = names == null || !names.contains(field.getName());
            }

            return result;
        }
    }
}
