/*
 * Builds the callable for each incoming work item and owns the one thread pool that every returned
 * callable uses for its long-running part. The item's type string picks the callable, and the
 * factory passes in the DAOs and helpers that type needs along with the shared executor. Spring
 * creates the factory as a component and calls shutdown when the context closes.
 */
package com.ibm.cloud.torrotix.sync.cloud;

import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("WorkStatusCallableFactory")
public class CloudWorkCallableFactory {

    private final ConnectorPluginCloudDao pluginDao;
    private final IntegrationCloudDao integrationsDao;
    private final PluginHelper helper;
    private final SyncApplication app;
    private final ExecutorService executor;

    @Autowired
    public CloudWorkCallableFactory(ConnectorPluginCloudDao pluginDao, IntegrationCloudDao integrationsDao,
            PluginHelper helper, SyncApplication app,
            @Value("${maxExecutionThreads}") int maxThreads) {

        this.pluginDao = pluginDao;
        this.integrationsDao = integrationsDao;
        this.helper = helper;
        this.app = app;

        ThreadFactory threadFactory = new NamedThreadFactory("WorkListener", NamedThreadFactory.ThreadMode.NON_DAEMON);
        // Core and maximum size are both maxThreads and the queue is unbounded, so at most
        // maxThreads jobs run at once and further jobs wait in the queue instead of being
        // rejected; the 600-second keep-alive does not apply to core threads by default.
        executor = new ThreadPoolExecutor(maxThreads, maxThreads,
                600L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                threadFactory);
    }

    @PreDestroy
    public void shutdown() {
        // Queued and running jobs still finish, but no new ones are accepted; a later execute call
        // throws RejectedExecutionException, which both callables catch and turn into a failed
        // result.
        executor.shutdown();
    }

    public CloudWorkCallable createCallable(String type, CloudWorkRequester requester, JSONObject work, String id)
            throws Exception {

        // A missing or empty type defaults to a plug-in command; matching ignores case, so
        // "Plugin" and "PLUGIN-UPGRADE" are both accepted.
        if (StringUtils.isEmpty(type) || "plugin".equalsIgnoreCase(type)) {
            return new PluginCommandCloudWorkCallable(pluginDao, integrationsDao, helper, executor, requester, work, id);
        }
        else if ("plugin-upgrade".equalsIgnoreCase(type)){
            return new PluginUpgradeCloudWorkCallable(pluginDao, integrationsDao, app, executor, requester, work, id);
        }
        else {
            throw new Exception("Unrecognized work type: " + type);
        }
    }

}
