/*
 * Generic HTTP DAO for entities kept in a remote store reached over REST. A concrete subclass
 * fixes the entity type through its generic superclass and supplies the URL path segment, a
 * serializer for request bodies and a Gson instance for responses. Each CRUD method builds a URL
 * from baseUrl, that path and, where needed, the entity id. It sends the request through one
 * shared OkHttpClient that adds Basic credentials to every request, maps the status code to a
 * result or a PersistenceException, and closes the response body in a finally block.
 */
package com.ibm.cloud.torrotix.sync.persistence.cloud;

import com.google.gson.Gson;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.models.CSEntity;
import com.ibm.cloud.torrotix.sync.resources.json.JsonSerializer;
import com.ibm.cloud.torrotix.sync.util.SslHelperObject;
import com.torrotix.persistence.PersistenceException;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.ws.rs.core.UriBuilder;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CloudDao<T extends CSEntity> {

    public static final Logger log = LoggerFactory.getLogger(CloudDao.class);
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    protected final OkHttpClient client;
    protected final String baseUrl;
    // cache the class type so we don't need to look it up each time.
    protected final Class<T> type;
    /**
     * Array class of the entity type, which getAll uses to read a JSON array in one call, for
     * example Integration[].class for an Integration DAO.
     */
    protected final Class<? extends T[]> arrayType;

    /**
     * Works only when called from a subclass that names a concrete class as the type argument. A
     * raw "extends CloudDao" fails the first check. A subclass such as "class X<E> extends
     * CloudDao<E>" fails the second, because the argument is then a type variable.
     */
    public CloudDao(String baseUrl) {
        this.baseUrl = baseUrl;
        
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType)) {
            throw new RuntimeException("Invalid DAO: defined using raw type");
        }
        ParameterizedType ptype = (ParameterizedType)superclass;
        Type typeArg = ptype.getActualTypeArguments()[0];
        if (!(typeArg instanceof Class)) {
            throw new RuntimeException("Invalid DAO: entity type is not a simple class");
        }
        type = (Class<T>)typeArg;
        
        // A zero-length array is created only to get its runtime class.
        T[] instance = (T[])Array.newInstance(type, 0);
        arrayType = (Class<? extends T[]>) instance.getClass();

        SslHelperObject ssl = new SslHelperObject();
        client = new OkHttpClient.Builder()
        .sslSocketFactory(ssl.getSslSocketFactory(), ssl.getTrustManager())
        .addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // The id and token are read on each request, not when the client is built, and
                // sent as an Authorization header made of "Basic" followed by the base64 of
                // id:token.
                Properties props = SyncApplicationProperties.getProperties();
                String syncId = props.getProperty("sync.id");
                String syncToken = props.getProperty("sync.token");

                String credentials = Credentials.basic(syncId, syncToken);
                Request authenticatedRequest = request.newBuilder()
                                                      .header("Authorization", credentials)
                                                      .build();
                return chain.proceed(authenticatedRequest);
            }
        })
        .build();
    }

    protected abstract String getUrlPath();
    
    protected abstract JsonSerializer getSerializer();
    
    protected abstract Gson getDeserializer();

    public T get(UUID id) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath()).path(id.toString())
                .build();

            Response response = httpGet(url.toString());
            try {
                if (response.code() == 200) {
                    return getDeserializer().fromJson(response.body().charStream(), type);
                }
                else if (response.code() == 404 && "NOT_FOUND".equals(response.header("x-cloud-sync-store"))) {
                    return null;
                }
                else {
                    throw new PersistenceException("Get failed. Received unexpected status code: " + response.code());
                }
            }
            finally {
                // Closing the body releases the connection even when the status check throws.
                if (response != null) {
                    response.body().close();
                }
            }
        } catch (IOException e) {
            // Network failures leave as the unchecked PersistenceException, so callers need not
            // catch IOException.
            throw new PersistenceException(e);
        }
    }

    /**
     * POSTs to the collection URL and requires 201. It returns the object it was given, not a copy
     * read from the response, so the id stays the one generated on the client.
     */
    public T create(T t) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath())
                .build();

            Response response = httpPost(url.toString(), t);
            try {
                if (response.code() != 201) {
                    throw new PersistenceException("Create failed. Received unexpected status code: " + response.code());
                }

                return t;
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
     * PUTs to <path>/<id> and requires 204; like create, it returns its argument unchanged.
     */
    public T update(T t) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath()).path(t.getId().toString())
                .build();

            Response response = httpPut(url.toString(), t);
            try {
                if (response.code() != 204) {
                    throw new PersistenceException("Update failed. Received unexpected status code: " + response.code());
                }

                return t;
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
     * Sends a DELETE to <path>/<id>; any code other than 204 throws, including 404.
     */
    public void delete(T t) {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath()).path(t.getId().toString())
                .build();
    
            Response response = httpDelete(url.toString());
            try {
                if (response.code() != 204) {
                    throw new PersistenceException("Delete failed. Received unexpected status code: " + response.code());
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
     * Requires 200 and reads the body as an array. Gson yields null for an empty body, so this can
     * return null rather than an empty list, and the list from Arrays.asList has a fixed size.
     */
    public List<T> getAll() {
        try {
            URI url = UriBuilder.fromUri(baseUrl)
                .path(getUrlPath())
                .build();

            Response response = httpGet(url.toString());
            try {
                if (response.code() != 200) {
                    throw new PersistenceException("Get all failed. Received unexpected status code: " + response.code());
                }
                T[] all = getDeserializer().fromJson(response.body().charStream(), arrayType);
                return all == null? null : Arrays.asList(all);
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

    protected Response httpGet(String url) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .build();

        return client.newCall(request).execute();
    }
    
    protected Response httpDelete(String url) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .delete()
            .build();

        return client.newCall(request).execute();
    }

    /**
     * The body is the JSON produced by the subclass serializer, sent with the UTF-8 JSON media
     * type; httpPut builds its body the same way.
     */
    protected Response httpPost(String url, T t) throws IOException {
        JsonSerializer serializer = getSerializer();
        String json = serializer.toJson(t);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
            .url(url)
            .post(body)
            .build();

        return client.newCall(request).execute();
    }

    protected Response httpPut(String url, T t) throws IOException {
        JsonSerializer serializer = getSerializer();
        String json = serializer.toJson(t);

        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
            .url(url)
            .put(body)
            .build();

        return client.newCall(request).execute();
    }
}
