/*
 * Lets resource methods return gson JsonElement trees as response bodies. isWriteable accepts any
 * JsonElement type, and writeTo writes the tree's JSON text to the response stream as UTF-8 bytes.
 */
package com.ibm.cloud.torrotix.sync.resources;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes gson's JSON trees as their JSON text.
 */
@Provider
@Produces({MediaType.APPLICATION_JSON, MediaType.WILDCARD})
public class GsonMessageBodyWriter implements MessageBodyWriter<JsonElement> {

    @Override
    public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Only the Java type is checked, not mediaType, so every JsonElement subclass qualifies
        // for any media type listed in @Produces.
        return JsonElement.class.isAssignableFrom(type);
    }

    @Override
    public void writeTo(JsonElement json, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException {
        // toString gives compact JSON text. The bytes are always UTF-8, whatever charset mediaType
        // names, and the stream is left open for the JAX-RS runtime.
        entityStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
