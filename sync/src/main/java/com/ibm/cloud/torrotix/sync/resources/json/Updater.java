/*
 * Applies a partial JSON update onto an existing entity. Gson first deserializes the JSON into a
 * new prototype of the entity's class. During that pass the exclusion strategy both blocks fields
 * that must not be written and records the remaining fields declared on the entity's class or its
 * supertypes. update then copies from the prototype only the recorded fields whose JSON name is a
 * key in the object, finding each field by walking superclasses. The constructor enables
 * associations, so ConnectorPlugin references are read through an adapter backed by the DAO.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginRefTypeAdapter;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Updater {
    public static final Logger log = LoggerFactory.getLogger(Updater.class);
    
    static class Name {
        final String field;
        final String json;
        Name(FieldAttributes field) {
            this.field = field.getName();
            String name = this.field;
            SerializedName a = field.getAnnotation(SerializedName.class);
            if (a != null) {
                name = a.value();
            }
            json = name;
        }

        @Override
        public String toString() {
            return json;
        }
        
        @Override
        public boolean equals(Object o) {
            return field.equals(((Name)o).field);
        }
    }
    
    private List<Class<?>> treatAsIds = Collections.emptyList();
    
    private boolean allAssociations = false;
    
    private ConnectorPluginCloudDao pluginDao;
    
    public Updater(ConnectorPluginCloudDao pluginDao) {
        allAssociations = true;
        this.pluginDao = pluginDao;
    }
    
    public void update(Object entity, String json) {
        JsonObject parsedJson = new JsonParser().parse(json).getAsJsonObject();
        update(entity, parsedJson);
    }
    
    /**
     * Copies only the properties that appear in the JSON. Absent keys leave the entity unchanged,
     * while a key present with null sets the field to null. Runtime errors are logged and thrown
     * on, so that the caller doesn't save a half updated entity.
     */
    public void update(Object entity, JsonObject parsedJson) {
        try {
            GsonBuilder builder = new GsonBuilder();
            Class<?> type = entity.getClass();
            Strategy strategy = new Strategy(type);
            builder.setExclusionStrategies(strategy);
            // When the entity is itself a ConnectorPlugin, no adapter is registered and its own
            // fields are read by Gson's default reflection.
            if(allAssociations && !type.equals(ConnectorPlugin.class)) {
                builder.registerTypeAdapter(ConnectorPlugin.class, new ConnectorPluginRefTypeAdapter(pluginDao));
            }
            Gson gson = builder.create();
            
            // Keys absent from the JSON leave default values on the prototype, which is why only
            // present keys are copied below.
            Object prototype = gson.fromJson(parsedJson, type);
            
            for (Name name : strategy.getRootPropertyNames()) {
                // A field displayName annotated @SerializedName("display_name") is copied only if
                // the JSON has "display_name"; a "displayName" key would not match.
                if (parsedJson.has(name.json)) {
                    try {
                        Field field = getField(type, name.field);
                        field.setAccessible(true);
                        // A key present with JSON null yields null on the prototype, and that null
                        // is copied too.
                        field.set(entity, field.get(prototype));
                    } catch (IllegalAccessException e) {
                        // Wrapping the checked exception routes it through the outer catch, which
                        // logs and rethrows.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        catch(RuntimeException e) {
            log.error("Error updating object from json", e);
            throw e;
        }
    }
    
    /**
     * Walks from the given class up the superclass chain and returns the first declared field with
     * that name, so a subclass field hides a same-named superclass field. Returns null when no
     * class declares it.
     */
    Field getField(Class<?> type, String name) {
        Field result = null;
        while (type != null) {
            try {
                result = type.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
                continue;
            }
            break;
        }
        return result;
    }
    
    class Strategy implements ExclusionStrategy {
        Set<Name> rootPropertyNames = new HashSet<Name>();
        Class<?> rootClass;
        public Strategy(Class<?> rootClass) {
            this.rootClass = rootClass;
        }
        public Set<Name> getRootPropertyNames() {
            return rootPropertyNames;
        }
        
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        /**
         * Gson calls this for each field of every type it builds an adapter for, including nested
         * types. Returning true keeps the field out of both the prototype and the recorded names.
         */
        public boolean shouldSkipField(FieldAttributes field) {
            if (field.getAnnotation(Id.class) != null) {
                return true;
            }
            if (field.getAnnotation(JsonHidden.class) != null) {
                return true;
            }
            if (field.getAnnotation(JsonReadOnly.class) != null) {
                return true;
            }
            if (field.hasModifier(Modifier.STATIC)) {
                return true;
            }
            if (field.hasModifier(Modifier.TRANSIENT)) {
                return true;
            }
            if (field.hasModifier(Modifier.FINAL)) {
                return true;
            }
            // With treatAsIds empty and allAssociations set by the constructor, this check never
            // skips a field; only the to-many test below excludes associations.
            if (Association.isAssociation(field)) {
                if (!treatAsIds.contains(field.getDeclaredType())) {
                    if(!allAssociations) {
                        return true;
                    }
                }
            }
            if (Association.isToMany(field)) {
                return true;
            }
            // Records only fields declared on the root class or one of its supertypes. Fields of
            // unrelated nested types are still deserialized but never copied onto the entity.
            if (field.getDeclaringClass().isAssignableFrom(rootClass)) {
                rootPropertyNames.add(new Name(field));
            }
            return false;
        }
    }
}
