package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.SyncApplication;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.plugin.loader.PluginLoader;
import com.torrotix.commons.fileutils.FileExtensionFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * 
 * This task checks for built in plugins and initializes the
 * plugin environment.
 *
 */
@Component("PluginInitialization")
public class PluginInitialization {

    public final static Logger log = LoggerFactory.getLogger(PluginInitialization.class);
    
    private final ConnectorPluginCloudDao dao;
    private final IntegrationCloudDao integrationDao;
    private final File pluginDir;
    
    /**
     * Creates the base plug-in directory and its repo subdirectory under the application storage
     * directory. The stage directory is not created here; the initialization task creates it when
     * it first needs it.
     */
    @Autowired
    public PluginInitialization(ConnectorPluginCloudDao dao,
            IntegrationCloudDao integrationDao, SyncApplication app) {
        
        this.dao = dao;
        this.integrationDao = integrationDao;
        
        // setup the base plug-in directory
        this.pluginDir = new File(app.getStorageDir(), "plugins");
        if (!pluginDir.exists()) {
            pluginDir.mkdirs();
        }
        
        // create the repository directory
        File pluginRepoDir = getPluginRepoDir();
        if (!pluginRepoDir.exists()) {
            pluginRepoDir.mkdirs();
        }
    }
    
    /**
     * Gets the base plug-in directory
     * @return the base plug-in directory
     */
    public File getPluginDir() {
        return pluginDir;
    }
    
    /**
     * Gets the repository for versioned plug-in archives
     * @return the plug-in repository
     */
    public File getPluginRepoDir() {
        // A new File is built on every call and no directory is created. The constructor is what
        // creates this path.
        return new File(pluginDir, "repo");
    }
    
    /**
     * Gets the staging directory for plug-in archives to be imported
     * @return the plug-in staging directory
     */
    public File getPluginStageDir() {
        return new File(pluginDir, "stage");
    }
    
    /**
     * Returns the initialization task which scans the
     * staging directory searching for plug-in archives
     * @return the plug-in initialization task
     */
    public Runnable getPluginInitializationRunnable() {
        // The steps run in this order: log the plug-ins already stored, copy built-in archives
        // from the classpath into stage, then load every zip in stage. Because of this order,
        // built-ins staged in this run are loaded by the same run.
        return new Runnable() {
            @Override
            public void run() {
                log.info("Initializing plug-ins");

                // make sure we log any previously loaded plug-ins
                List<ConnectorPlugin> plugins = dao.getAll();
                if (plugins != null) {
                    for (Plugin plugin : plugins) {
                        log.info("Existing plug-in: " +plugin.getName()
                                + " v" + plugin.getPluginVersion() + " - "
                                + plugin.getId());
                    }
                }
                
                // check for built-in plug-ins
                PathMatchingResourcePatternResolver resolver = 
                        new PathMatchingResourcePatternResolver();
                // Stays null if the classpath scan throws. The built-in step is then skipped, but
                // archives already in stage still load.
                Resource[] resources = null;
                try {
                    resources = resolver.getResources(
                            "classpath:plugins/*.zip");
                }
                catch (Exception e) {
                    log.error("Error checking for built-in integration plug-ins", e);
                }
                
                // make sure we have resources
                if (resources != null) {
                    for (Resource pluginResource : resources) {
                        String pluginFilename = pluginResource.getFilename();
                        
                        // check if the plug-in file is already in the
                        // repository and known to the plug-in store
                        File pluginRepoFile = new File(getPluginRepoDir(), pluginFilename);
                        // A built-in is skipped only when its file is in the repo and a stored
                        // plug-in matches its name. If either check fails, it is staged again and
                        // overwrites any stage file with the same name.
                        if (pluginRepoFile.exists() && isExistingPlugin(plugins, pluginFilename)) {
                            log.info("Skipping built-in integration plug-in: " + pluginResource.getFilename());
                        }
                        else {
                            // if the plug-in is new, stage it on the filesystem            
                            File stageDir = getPluginStageDir();
                            // Needed because the constructor creates only the plugins and repo
                            // directories.
                            stageDir.mkdirs();
                            File pluginFile = new File(stageDir, pluginFilename);
                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                inputStream = pluginResource.getInputStream();
                                outputStream = new FileOutputStream(pluginFile);
                                IOUtils.copy(inputStream, outputStream);
                                log.info("Staged built-in integration plug-in: " + pluginResource.getFilename());
                            }
                            catch (Exception e) {
                                // If the copy fails partway, the partly written stage file stays
                                // on disk and is still picked up by the loading loop below.
                                log.error("Error staging built-in integration plug-in: " + pluginResource.getFilename(), e);
                            }
                            finally {
                                IOUtils.closeQuietly(inputStream);
                                IOUtils.closeQuietly(outputStream);
                            }
                        }
                    }
                }

                // check the staging directory for pending archives
                File pluginRepoDir = getPluginRepoDir();
                File pluginStageDir = getPluginStageDir();
                log.info("Checking " + pluginStageDir.getAbsolutePath() + " for plug-ins...");
                if (pluginStageDir.exists()) {
                    File[] pluginArchives = pluginStageDir.listFiles(
                            new FileExtensionFilter("zip"));
                    if (pluginArchives.length > 0) {
                        log.info("Loading " + pluginArchives.length + " staged plug-in" + (pluginArchives.length == 1 ? "" : "s") + "...");
                    }

                    // iterate over all pending archives attempting to load
                    // them into the plug-in environment
                    for (File stagePluginFile : pluginArchives) {
                        // Each archive is loaded on its own, so one failure is logged and the
                        // remaining archives are still tried.
                        try {
                            log.info("Loading " + stagePluginFile.getName() + "...");
                            new PluginLoader(dao, integrationDao,
                                    pluginRepoDir, stagePluginFile).loadPlugin();
                        }
                        catch (Exception e) {
                            log.error("Error loading plug-in " +
                                    stagePluginFile.getAbsolutePath(), e);
                        }
                    }
                }
                else {
                    // Creates stage on the first run so archives dropped in later have a target.
                    pluginStageDir.mkdirs();
                }
            }
        };
    }
    
    /**
     * Matches names of the form pluginId_pluginVersion.zip, e.g. id "foo" at version 3 gives
     * "foo_3.zip". A null or empty list returns false. pluginFilename must be non-null.
     */
    public boolean isExistingPlugin(List<ConnectorPlugin> plugins, String pluginFilename) {
        if (plugins != null && !plugins.isEmpty()) {
            for (ConnectorPlugin plugin : plugins) {
                if (pluginFilename.equals(plugin.getPluginId() + "_" + plugin.getPluginVersion() + ".zip")) {
                    return true;
                }
            }
            return false;
        } 
        else {
            return false;
        }
        
    }
    
    /**
     * Runs the initialization task once, on its own thread so a slow store does not hold up the
     * start. Without sync credentials the store can't be reached: plug-ins then load at the first
     * start after registration.
     */
    @PostConstruct
    public void postConstruct() {
        if (StringUtils.isBlank(SyncApplicationProperties.getProperties()
                .getProperty(SyncApplicationProperties.SYNC_TOKEN))) {
            log.info("Not registered: plug-ins are loaded at the next start");
            return;
        }
        final Runnable task = getPluginInitializationRunnable();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                }
                catch (Exception e) {
                    log.error("Plug-in initialization failed", e);
                }
            }
        }, "PluginInitialization").start();
    }
}
