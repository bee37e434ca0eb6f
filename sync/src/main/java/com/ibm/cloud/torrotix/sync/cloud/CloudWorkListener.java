/*
 * Handles a batch of work items pushed over the connect socket. Each item gets a callable from the
 * factory, which runs either directly or through a result cache keyed by the item's id. The
 * returned result is sent back through one requester that wraps the socket for the whole batch.
 * Items are handled one after another on the calling thread.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ibm.cloud.torrotix.connect.client.ConnectSocket;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("WorkListener")
public class CloudWorkListener implements IWorkListener {

    private static final Logger log = LoggerFactory.getLogger(CloudWorkListener.class);

    private final CloudWorkCallableFactory factory;
    /**
     * Keeps the last result returned for each work id and drops it after 60 minutes without
     * access, so a repeated id in that window replays the earlier result instead of running again.
     */
    private final Cache<String, WorkResult> workResultCache;

    @Autowired
    public CloudWorkListener(CloudWorkCallableFactory factory) {
        this.factory = factory;

        workResultCache = CacheBuilder.newBuilder()
                .expireAfterAccess(60, TimeUnit.MINUTES)
                .build();
    }

    @Override
    public void call(ConnectSocket socket, String event, Object... args) {

        CloudWorkRequester requester = new CloudWorkRequester(socket);
        JSONArray workArray = (JSONArray) args[0];
        log.info("Received " + workArray.length() + " cloud work requests");

        for (int i = 0; i < workArray.length(); i++) {
            try {
                JSONObject work = workArray.getJSONObject(i);
                String id = work.getString("id");
                boolean ignoreCache = work.optBoolean("ignore_cache");
                String type = work.optString("type");

                try {
                    WorkResult result;
                    if (ignoreCache) {
                        // ignore_cache forces a fresh run and overwrites any cached result for
                        // this id.
                        result = factory.createCallable(type, requester, work, id).call();
                        workResultCache.put(id, result);
                    } else {
                        // The callable is built before the lookup, so an unknown type fails even
                        // when the id is cached; on a hit the callable is discarded unused.
                        result = workResultCache.get(id, factory.createCallable(type, requester, work, id));
                    }

                    requester.sendResult(id, result);
                } catch (Exception e) {
                    log.error("Cloud work request failed", e);
                    requester.sendResult(id, new WorkResult(WorkStatus.failed, e.toString()));
                }
            }
            catch (JSONException e) {
                // Without a parsed id there is no key to address a failure to, so the item is only
                // logged.
                log.error("Received a work request that could not be parsed. Unable to fail the request", e);
            }
        }
    }

}
