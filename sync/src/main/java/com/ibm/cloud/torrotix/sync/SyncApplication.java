/*
 * Spring Boot entry point, with JDBC DataSource and Hibernate JPA auto-configuration excluded.
 * After construction it fixes the storage directory and loads sync.properties from it. It
 * generates a random sync ID when none is stored, then overlays any non-blank sync.id, sync.token,
 * sync.users or sync.registrar values onto the stored ones, writing the file after each change. It
 * also provides a started Quartz scheduler bean, shut down with the context, whose jobs get fields
 * autowired from this context. Other beans reach the storage directory through getStorageDir.
 */
package com.ibm.cloud.torrotix.sync;

import com.ibm.cloud.torrotix.sync.plugin.quartz.JobSchedulerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.quartz.Job;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.simpl.SimpleJobFactory;
import org.quartz.spi.TriggerFiredBundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

@SpringBootApplication(exclude = {DataSourceAutoConfiguration.class,
        HibernateJpaAutoConfiguration.class})
@Order(1)
public class SyncApplication {
    public static final Logger log = LoggerFactory.getLogger(SyncApplication.class);

    // Set by initStorageDir. getStorageDir sets it on demand, so beans that ask before
    // postConstruct still get a directory.
    private File storageDir;

    // The empty default after the colon makes a missing property inject "" instead of failing
    // startup.
    @Value("${sync.id:}")
    private String predefinedSyncId;
    @Value("${sync.token:}")
    private String predefinedSyncToken;
    @Value("${sync.users:}")
    private String predefinedSyncUsers;
    @Value("${sync.registrar:}")
    private String predefinedSyncRegistrar;

    public static void main(String[] args) throws Exception {
        SpringApplication.run(SyncApplication.class, args);
    }

    @PostConstruct
    public void postConstruct() throws IOException {
        // A single non-blank value among the four is enough to make the overlay and second write
        // below run.
        boolean isPredefined = !StringUtils.isBlank(predefinedSyncId)
                || !StringUtils.isBlank(predefinedSyncToken)
                || !StringUtils.isBlank(predefinedSyncUsers)
                || !StringUtils.isBlank(predefinedSyncRegistrar);

        initStorageDir();
        // Creates the file when missing and copies each stored entry into system properties. The
        // returned object is the one SyncApplicationProperties keeps, so writeProperties persists
        // the changes made here.
        Properties props = SyncApplicationProperties.loadProperties(storageDir);

        // Ensure the sync ID is generated
        String syncId = props.getProperty(SyncApplicationProperties.SYNC_ID);
        // On a first start with an empty file, a UUID is generated and written, so the same ID is
        // read on later starts.
        if (StringUtils.isBlank(syncId)) {
            syncId = UUID.randomUUID().toString();
            props.setProperty(SyncApplicationProperties.SYNC_ID, syncId);
            SyncApplicationProperties.writeProperties();
        }

        // If the properties were pre-defined, ensure they are set
        if (isPredefined) {
            // A predefined sync.id replaces the stored or freshly generated one. With sync.id set
            // on a first start, the UUID written above is overwritten in the same run.
            if (!StringUtils.isBlank(predefinedSyncId)) {
                props.setProperty(SyncApplicationProperties.SYNC_ID, predefinedSyncId);
            }

            if (!StringUtils.isBlank(predefinedSyncToken)) {
                props.setProperty(SyncApplicationProperties.SYNC_TOKEN, predefinedSyncToken);
            }

            if (!StringUtils.isBlank(predefinedSyncUsers)) {
                props.setProperty(SyncApplicationProperties.SYNC_USERS, predefinedSyncUsers);
            }

            if (!StringUtils.isBlank(predefinedSyncRegistrar)) {
                props.setProperty(SyncApplicationProperties.SYNC_REGISTRAR, predefinedSyncRegistrar);
            }

            SyncApplicationProperties.writeProperties();
        }
    }

    @PreDestroy
    public void preDestroy() {
    }

    /**
     * The Quartz scheduler of JobSchedulerFactory, started here. Jobs are made with their
     * no-argument constructor and their autowired fields are filled from this context.
     */
    @Bean(destroyMethod = "shutdown")
    public Scheduler scheduler(AutowireCapableBeanFactory beanFactory) throws SchedulerException {
        Scheduler scheduler = new StdSchedulerFactory(JobSchedulerFactory.initProperties())
                .getScheduler();
        // SimpleJobFactory creates a new job instance for every firing, so autowiring runs once
        // per execution.
        scheduler.setJobFactory(new SimpleJobFactory() {
            @Override
            public Job newJob(TriggerFiredBundle bundle, Scheduler s) throws SchedulerException {
                Job job = super.newJob(bundle, s);
                beanFactory.autowireBean(job);
                return job;
            }
        });
        scheduler.start();
        return scheduler;
    }

    // A non-blank sync.installation.dir system property wins. Otherwise ~/.ibm/cloud-sync is used
    // and written back into that system property, so later reads resolve to the same directory.
    void initStorageDir() {
        if (StringUtils.isNotBlank(System.getProperty(SyncApplicationProperties
                .INSTALLATION_DIR_PROP))) {
            storageDir = new File(System.getProperty(SyncApplicationProperties
                    .INSTALLATION_DIR_PROP));
        }
        else {
            File userHome = new File(System.getProperty("user.home"));
            storageDir = new File(userHome, ".ibm/cloud-sync");
            System.setProperty(SyncApplicationProperties.INSTALLATION_DIR_PROP,
                    storageDir.getAbsolutePath());
        }
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        log.info("Using data directory: " + storageDir);
    }

    public File getStorageDir() {
        if (storageDir == null) {
            initStorageDir();
        }
        return storageDir;
    }
}
