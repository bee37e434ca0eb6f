/*
 * Converts objects of type T into Jettison JSON for JAX-RS responses, building each object from
 * sections chosen by JSONOutputType flags. Subclasses must supply getBasicJSON and may override
 * the other section builders and restore. The collection and array overloads and toResponse all go
 * through the single-object toJSON, while restoreToJSON first looks up each section in the shared
 * JSONCache and falls back to restore plus toJSON.
 */
package com.torrotix.commons.webext.util;

import com.torrotix.commons.util.query.QueryResult;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractResource<T>
extends JSONUtilities {
    public AbstractResource() {
        super();
    }

    /**
     * Each element becomes one array entry, in the collection's iteration order.
     */
    public JSONArray toJSON(
            Collection<T> targets,
            JSONOutputType ... types)
    throws Exception {
        JSONArray result = new JSONArray();

        for (T target : targets) {
            result.put(toJSON(target, types));
        }

        return result;
    }

    public JSONArray toJSON(
            T[] targets,
            JSONOutputType ... types)
    throws Exception {
        JSONArray result = new JSONArray();

        for (T target : targets) {
            result.put(toJSON(target, types));
        }

        return result;
    }

    /**
     * A null target returns null rather than an empty object, so callers and the array overloads
     * must tolerate null entries.
     */
    public JSONObject toJSON(
            T target,
            JSONOutputType ... types)
    throws Exception {
        JSONObject result = null;

        if (target != null) {
            result = new JSONObject();
            // The set keeps request order, and sections are merged in that order, so later
            // sections are merged onto earlier ones.
            Set<JSONOutputType> typeSet = extractTypes(types);

            for (JSONOutputType type : typeSet) {
                switch(type) {
                    case BASIC:
                        JSONObject basicJson = getBasicJSON(target);
                        result = mergeJsonObjects(result, basicJson);
                        break;

                    case LINKED:
                        JSONObject linksJson = getLinkedJSON(target);
                        result = mergeJsonObjects(result, linksJson);
                        break;

                    case SECURITY:
                        JSONObject securityJson = getSecurityJSON(target);
                        result = mergeJsonObjects(result, securityJson);
                        break;

                    case EXTENDED:
                        JSONObject extendedJson = getExtendedJSON(target);
                        result = mergeJsonObjects(result, extendedJson);
                        break;

                    // With types (BASIC, EXPORT) only the export output survives, but with
                    // (EXPORT, BASIC) the basic section is merged onto the export output.
                    case EXPORT:
                        // export output replaces everything merged so far
                        result = getExportJSON(target);
                        break;
                    // Any type without a case here adds nothing to the result.
                    default:
                        continue;
                }
            }
        }

        return result;
    }

    /**
     * Always answers 200, with the rendered results as the body and the query's content range in
     * the Content-Range header.
     */
    public Response toResponse(
            QueryResult<T> result,
            JSONOutputType ... types)
    throws Exception {
        return Response.status(Response.Status.OK)
            .entity(toJSON(result.getResults(), types))
            .header("Content-Range", result.getContentRangeString())
            .build();
    }

    /**
     * This is the only section builder a subclass is required to implement; the others default to
     * empty objects.
     */
    protected abstract JSONObject getBasicJSON(T target)
    throws Exception;

    protected JSONObject getLinkedJSON(T target)
    throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExtendedJSON(T target)
    throws Exception {
        return new JSONObject();
    }

    protected JSONObject getSecurityJSON(T target)
    throws Exception {
        return new JSONObject();
    }

    protected JSONObject getExportJSON(T target)
    throws Exception {
        return new JSONObject();
    }

    /**
     * restoreToJSON calls this on any cache miss, so a subclass that relies on the cache must
     * override it to load the target by ID.
     */
    public T restore(Object targetId) {
        throw new UnsupportedOperationException(
                "Cannot restore from " + getClass().getName() + " by ID.");
    }

    public JSONObject restoreToJSON(Object targetId, JSONOutputType ... types)
    throws Exception {
        // An empty types argument means BASIC only, so the cache is checked for the basic section
        // alone.
        Set<JSONOutputType> typeSet =  extractTypes(types);
        Set<JSONOutputType> missingTypes = new HashSet<>();

        JSONCache cache = JSONCache.getInstance();

        JSONObject result = null;

        if (targetId != null) {
            result = new JSONObject();
            JSONObject cachedObject;

            // cache entries are keyed by the resource class, the target id and the output type
            for (JSONOutputType type : typeSet) {
                String cacheId = getClass().getName() + "#" + targetId + "#" + type.toString();
                cachedObject = cache.get(cacheId);

                if (cachedObject == null) {
                    missingTypes.add(type);
                } else {
                    result = mergeJsonObjects(result, cachedObject);
                }
            }

            // If even one section is missing, the target is loaded once, and every requested
            // section is rebuilt, cached and merged, including sections already merged from the
            // cache.
            if (missingTypes.size() > 0) {
                T target = restore(targetId);

                for (JSONOutputType type : typeSet) {
                    String cacheId = getClass().getName() + "#" + targetId + "#" + type.toString();
                    JSONObject json = toJSON(target, type);

                    cache.cache(cacheId, json);
                    result = mergeJsonObjects(result, json);
                }
            }
        }

        return result;
    }

    /**
     * Gives the ordered set of section types with duplicates removed: no arguments yields BASIC,
     * and ALL expands to BASIC, LINKED, SECURITY and EXTENDED but not EXPORT; for example
     * (EXTENDED, ALL) yields EXTENDED, BASIC, LINKED, SECURITY.
     */
    private Set<JSONOutputType> extractTypes(JSONOutputType ... types) {
        Set<JSONOutputType> typeSet =
                new LinkedHashSet<>(JSONOutputType.values().length);

        if (types.length == 0) {
            typeSet.add(JSONOutputType.BASIC);
        } else {
            for (JSONOutputType type : types) {
                if (JSONOutputType.ALL.equals(type)) {
                    typeSet.add(JSONOutputType.BASIC);
                    typeSet.add(JSONOutputType.LINKED);
                    typeSet.add(JSONOutputType.SECURITY);
                    typeSet.add(JSONOutputType.EXTENDED);
                } else {
                    typeSet.add(type);
                }
            }
        }

        return typeSet;
    }
}
