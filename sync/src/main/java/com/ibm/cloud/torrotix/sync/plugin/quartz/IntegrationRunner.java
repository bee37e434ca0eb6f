/*
 * Runs one stored integration as a Quartz job. execute reads the integration UUID from the job
 * data and marks it running through PluginHelper, so an overlapping trigger is skipped; it then
 * calls run. run loads the integration, picks a plug-in command, hands it to
 * PluginHelper.executeStep and keeps the state, status and report in instance fields, which
 * synchronization then writes back to the stored record. getJobResult turns the outcome into JSON.
 * An InvalidJobException coming out of run makes execute delete the scheduled job.
 */
package com.ibm.cloud.torrotix.sync.plugin.quartz;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.PluginHelper;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.torrotix.air.i18n.TranslateUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup its own instance, which matters because each run keeps its
 * results in instance fields.
 */
@Service
@Scope("prototype")
public class IntegrationRunner extends Thread implements Job {

    private static final Logger log = Logger.getLogger(IntegrationRunner.class);

    private UUID integrationId;

    /**
     * Stays false unless run reaches the end of its success path; getJobResult reports it as the
     * status.
     */
    private boolean executionResult = false;

    /**
     * Only set by execute; when run is called directly it stays null and the next-fire-time log
     * line is skipped.
     */
    private JobExecutionContext context;

    private Integration integration;

    private String currentState;

    private String lastExecutionReport;

    private String lastExecutionStatus;

    private long lastExecution;

    @Autowired
    private IntegrationCloudDao dao;

    @Autowired
    private PluginHelper pluginHelper;

    public IntegrationRunner() {
    }

    /**
     * Lets a caller build a runner for one integration and call run itself, without Quartz
     * supplying the UUID.
     */
    @Inject
    public IntegrationRunner(IntegrationCloudDao integrationsDao, UUID integrationId, PluginHelper pluginHelper) {
        this.dao = integrationsDao;
        this.integrationId = integrationId;
        this.pluginHelper = pluginHelper;
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        this.context = context;
        JobDetail jobDetail = context.getJobDetail();
        JobDataMap data = jobDetail.getJobDataMap();
        integrationId = (UUID) data.get("UUID");
        // The running flag held by PluginHelper keeps two triggers of the same integration from
        // overlapping; the finally block clears it whatever run throws.
        if (!pluginHelper.isIntegrationRunning(integrationId)) {
            try {
                pluginHelper.setIntegrationToRunning(integrationId);
                this.run();
            }
            catch (InvalidJobException e) {
                log.error("Removing invalid scheduled integration " + integrationId + " ...");
                try {
                    context.getScheduler().deleteJob(jobDetail.getKey());
                    log.error("Removed invalid scheduled integration");
                }
                catch (SchedulerException se) {
                    log.error("Error removing invalid scheduled integration", se);
                }
            }
            finally {
                pluginHelper.setIntegrationToNotRunning(integrationId);
            }
        }
        else {
            log.warn("A scheduled integration (" + jobDetail.getKey().getName() + "-"
                    + jobDetail.getKey().getGroup() + ") is already running. Skipping.");
        }
    }

    @Override
    public void run() {

        // A failed load is logged and rethrown unchanged, so it never counts as an invalid job and
        // the schedule stays in place.
        try {
            this.integration = dao.get(integrationId);
        }
        catch (RuntimeException e) {
            log.error("Error restoring integration " + integrationId + " for run", e);
            throw e;
        }
        // A missing record makes the job invalid; this is thrown before the try below, so no state
        // is written back for it.
        if (integration == null) {
            log.error("Integration not found for scheduled action: " + integrationId);
            throw new InvalidJobException("Integration not found for scheduled action: " + integrationId);
        }
        long start = System.currentTimeMillis();
        log.info("Integration " + integration.getName() + " starting...");

        integration.setCurrentState(Integration.CurrentStates.Running.toString());
        try {
            Locale installationLocale = Locale.ENGLISH;
            TranslateUtil.getInstance().setCurrentLocale(installationLocale);

            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, installationLocale);
            // The record is read a second time here, and the following steps work on this fresh
            // copy.
            integration = dao.get(integrationId);
            lastExecution = new Date().getTime();
            integration.setExecutionReport(new ArrayList<>());

            integration.addLog(Integration.LogType.TRACE.toString(), TranslateUtil.i18n("Started at %s",
                    new Object[] { df.format(new Date()) }));
            if (context != null && context.getNextFireTime() != null) {
                String nextTriggerInfo = TranslateUtil.i18n("Next scheduled at %s",
                        new Object[] { context.getNextFireTime().toString() });
                log.debug(nextTriggerInfo);
                integration.addLog(Integration.LogType.TRACE.toString(), nextTriggerInfo);
            }

            ConnectorPlugin plugin = integration.getPlugin();
            if (plugin == null) {
                throw new InvalidJobException("Plug-in not found for integration " + integrationId
                        + ". It can not run.");
            }

            // When the integration's default step names no command, the loop takes the last
            // command marked as displayed, since it does not stop at the first match.
            Command commandToRun = plugin.getCommandByName(integration.getDefaultStep());
            if (commandToRun == null) {
                for (Command command : plugin.getCommands()) {
                    if (command.isDisplayed()) {
                        commandToRun = command;
                    }
                }
            }

            if (commandToRun == null) {
                throw new InvalidJobException("Integration " + integrationId
                        + " has no default command and plug-in " + plugin.getId()
                        + " has not commands marked as 'displayed'");
            }
            log.info("Running command '" + commandToRun.getName() + "' of plug-in '" + plugin.getName() + " v"
                    + plugin.getPluginVersion() + "'");

            // Actually run plugin code
            pluginHelper.executeStep(plugin, commandToRun, null, null, null, integration, false);

            long end = System.currentTimeMillis();

            // Integer division truncates to whole seconds, so 2500 ms is logged as 2.
            integration.addLog(Integration.LogType.TRACE.toString(), TranslateUtil.i18n("Duration: %s s",
                    new Object[] { (end - start) / 1000 }));
            integration.addLog(Integration.LogType.TRACE.toString(), TranslateUtil.i18n("Finished at %s",
                    new Object[] { df.format(new Date()) }));
            currentState = Integration.CurrentStates.Finished.toString();

            lastExecutionStatus = Integration.LastExecutionStatuses.Success.toString();
            lastExecutionReport = integration.getExecutionReport().toString();
            executionResult = true;
        }
        catch (Exception e) {
            integration.addLog(Integration.LogType.ERROR.toString(), TranslateUtil.i18n("Error : %s",
                    new Object[] { e.getMessage() }));
            lastExecutionReport = integration.getExecutionReport().toString();
            currentState = Integration.CurrentStates.Finished.toString();
            lastExecutionStatus = Integration.LastExecutionStatuses.Failed.toString();
            log.error(TranslateUtil.i18n("Error running integration %s",
                    new Object[] { integration.getName() }), e);
            // The outcome is saved before rethrowing so the stored record still shows the failed
            // run when execute deletes the job.
            if (e instanceof InvalidJobException) {
                synchronization();
                throw (InvalidJobException) e;
            }
        }
        finally {
            log.info("Integration " + integration.getName() + " done");
        }

        synchronization();

    }

    public long nbPreviousJobStillRunning(UUID uuid) {
        long nbJobs = 0;
        log.debug("Nb. jobs still running : " + nbJobs);
        return nbJobs;
    }

    /**
     * Re-reads the stored record and copies onto it just the four outcome fields kept by run
     * before updating it. A failure while saving is logged and not rethrown, so it never changes
     * the run's result.
     */
    private void synchronization() {
        try {
            integration = dao.get(integrationId);
            integration.setLastExecution(lastExecution);
            integration.setLastExecutionReport(lastExecutionReport);
            integration.setCurrentState(currentState);
            integration.setLastExecutionStatus(lastExecutionStatus);
            dao.update(integration);
        }
        catch (Exception ex) {
            log.error("Could not save the integration info : " + ex.getMessage());
        }

    }

    /**
     * The status comes from executionResult and the message from the stored report. Any exception
     * while building is logged and the partly filled object is returned.
     */
    public JsonObject getJobResult() {
        JsonObject taskResult = new JsonObject();
        try {
            if (executionResult) {
                taskResult.addProperty("status", "Success");
            }
            else {
                taskResult.addProperty("status", "Failed");
            }
            JsonParser parser = new JsonParser();
            // CRLF is replaced before the lone CR and LF, so "a\r\nb" becomes "a<br>b" with a
            // single break; the text is then parsed as JSON.
            taskResult
                    .add("message",
                            parser.parse(TranslateUtil.i18n(
                                                        integration.getLastExecutionReport().replaceAll("\\r\\n","<br>").replaceAll("\\r", "<br>").replaceAll("\\n","<br>"), 
                                                        new Object[] {})));
            taskResult.addProperty("lastExecution", integration.getLastExecution());
        }
        catch (Exception ex) {
            log.error(TranslateUtil.i18n("Can not build the response ", new Object[] {}) + ex.getMessage());
        }
        return taskResult;
    }

}
