/*
 * Base for one work-item task: it holds the requester that receives results, the raw work JSON and
 * the work id, and call returns the immediate WorkResult.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public abstract class CloudWorkCallable implements Callable<WorkResult> {

    protected final CloudWorkRequester requester;
    protected final JSONObject work;
    protected final String id;

    public CloudWorkCallable(CloudWorkRequester requester, JSONObject work, String id) {
        this.requester = requester;
        this.work = work;
        this.id = id;
    }

}
