/*
 * Schedules a recurring job for each enabled integration once the Spring context is refreshed, and
 * lets callers schedule or drop single integrations later. start checks the sync credentials,
 * loads every integration through the DAO and passes each enabled one to schedule, which builds
 * the job data and hands a trigger to the scheduler factory. unschedule resets the job under the
 * same group by the integration id. The default frequency, fixed in the constructor, applies to
 * any integration that has none of its own.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.quartz.IntegrationRunner;
import com.ibm.cloud.torrotix.sync.plugin.quartz.JobSchedulerFactory;
import com.torrotix.air.i18n.TranslateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.quartz.JobDataMap;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component("IntegrationService")
public class IntegrationService {
    private final static Logger log = Logger.getLogger(IntegrationService.class);

    private IntegrationCloudDao dao;
    private JobSchedulerFactory factory;
    private int frequency = 1;

    @Inject
    public IntegrationService(IntegrationCloudDao dao, 
                              JobSchedulerFactory factory,
                              @Value("#{systemProperties['integration.frequency'] ?: 1}")Integer frequency
    ) {
        this.dao = dao;
        this.factory = factory;
        
        // A null, zero or negative value keeps the default of 1, so the interval is at least 1;
        // for example, -5 leaves it at 1.
        if (frequency != null && frequency > 0) {
            this.frequency = frequency;
        }
        log.info("Integrations will run every " + this.frequency + ((this.frequency == 1) ? " minute" : " minutes"));

    }

    @EventListener
    public void start(ContextRefreshedEvent event) {
        Properties props = SyncApplicationProperties.getProperties();
        String syncId = props.getProperty("sync.id");
        String syncToken = props.getProperty("sync.token");
        
        if (StringUtils.isBlank(syncId) || StringUtils.isBlank(syncToken)) {
            // no sync credentials configured, so nothing is scheduled
            return;
        }

        List<Integration> providers = new ArrayList<>();
        // Any exception, whether from the DAO or from a single schedule call, ends the loop and is
        // only logged, so integrations after the failing one stay unscheduled for this event.
        try {
            providers = dao.getAll();
            
            if (providers != null) {
                for (Integration provider : providers) {
                    if (!provider.isDisabled()) {
                        schedule(provider);
                    }
                }
            }
        } catch(Exception e) {
            log.error(TranslateUtil.i18n("Can not schedule jobs for the list of providers ")+e.getMessage());
        }
    }

    public void schedule(Integration integration) throws Exception {
        JobDataMap jobDataMap = new JobDataMap();
        // The integration id is stored under the "UUID" key, and the same id also names the
        // trigger passed to the factory.
        jobDataMap.put("UUID", integration.getId());
        
        Integer freq = frequency;
        // A per-integration frequency overrides the default: an integration with frequency 5 gets
        // 5 even when the default is 1, and one with null gets the default.
        if (integration.getFrequency() != null) {
            freq = integration.getFrequency();
        }
        
        factory.createOrUpdateSimpleTrigger(
                integration.getId(), IntegrationRunner.class, 
                JobSchedulerFactory.TASK_GROUP_INTEGRATION, 
                freq, 
                jobDataMap);
    }

    public void unschedule(Integration integration) throws Exception {
        // Without an id there is no job name to reset, so the call does nothing.
        if (integration.getId() != null) {
            factory.resetScheduledJob(integration.getId().toString(), JobSchedulerFactory.TASK_GROUP_INTEGRATION);
        }
    }
}
