/*
 * Holds one configured integration: a reference to its connector plugin, its property values, a
 * frequency, a disabled flag and the outcome of its last run. getPropSheetDef works out the
 * definition for those property values from the plugin's commands, preferring the default step.
 * addLog adds one JSON-formatted entry per call to an in-memory report list, which is not
 * persisted.
 */
package com.ibm.cloud.torrotix.sync.models;

import com.ibm.cloud.torrotix.sync.plugin.Command;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.ibm.cloud.torrotix.sync.resources.CSResource;
import com.ibm.cloud.torrotix.sync.resources.json.JsonHidden;
import com.ibm.cloud.torrotix.sync.resources.json.JsonReadOnly;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.ManyToOne;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

public class Integration extends Described
        implements WithPropSheet, WithPropSheetDef {
    private static final Logger log = Logger.getLogger(Integration.class);

    public enum CurrentStates {
        Running, Finished
    }

    public enum LastExecutionStatuses {
        Failed, Success
    }

    public enum LogType {
        INFO, WARNING, TRACE, ERROR
    }

    @Transient
    private String docType = "integration";

    @ManyToOne
    private ConnectorPlugin plugin = null;

    private String defaultStep;

    private boolean disabled = false;

    private Integer frequency;

    @ManyToOne
    @JsonHidden
    private PropSheet propSheet = new PropSheet();

    /**
     * Defaults to construction time in epoch milliseconds, so a new instance already has a value
     * here.
     */
    private Long lastExecution = new Date().getTime();

    @JsonHidden
    private String lastExecutionReport;

    @JsonReadOnly
    private String lastExecutionStatus;

    @JsonReadOnly
    private String currentState;

    /**
     * Public and transient, so entries build up only in memory, and setExecutionReport can replace
     * the whole list.
     */
    @Transient
    public List<String> executionReport = new ArrayList<String>();

    public List<String> getExecutionReport() {
        return executionReport;
    }

    @Override
    public PropSheet getPropSheet() {
        return propSheet;
    }

    /**
     * Returns null when there is no plugin or no command can be chosen. A command named by
     * defaultStep wins. Otherwise the loop never breaks and keeps overwriting its pick, so the
     * last displayed command is used: commands A (displayed), B (hidden) and C (displayed) yield
     * C.
     */
    @Override
    public PropSheetDef getPropSheetDef() {
        ConnectorPlugin plugin = getPlugin();
        if (plugin == null) {
            return null;
        }
        Command commandToRun = plugin.getCommandByName(getDefaultStep());
        if (commandToRun == null) {
            for (Command command : plugin.getCommands()) {
                if (command.isDisplayed()) {
                    commandToRun = command;
                }
            }
        }
        if (commandToRun == null) {
            return null;
        }

        return commandToRun.getPropSheetDef();
    }

    public String getLastExecutionReport() {
        return lastExecutionReport;
    }

    public void setLastExecutionReport(String lastExecutionReport) {
        this.lastExecutionReport = lastExecutionReport;
    }

    public Long getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(Long lastExecution) {
        this.lastExecution = lastExecution;
    }

    public void setCurrentState(String currentState) {
        this.currentState = currentState;
    }

    public void setExecutionReport(List<String> executionReport) {
        this.executionReport = executionReport;
    }

    public void setLastExecutionStatus(String lastExecutionStatus) {
        this.lastExecutionStatus = lastExecutionStatus;
    }

    public String getDefaultStep() {
        return defaultStep;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Integer getFrequency() {
        return frequency;
    }

    public void setFrequency(Integer frequency) {
        this.frequency = frequency;
    }

    /**
     * The className goes in as given, while the trace is cleaned first: addLog("Sync", "say
     * \"hi\"") adds {"className": "Sync", "text": "say hi"}. The raw trace is also logged at debug
     * level.
     */
    public void addLog(String className, String trace) {
        executionReport.add("{\"className\": \"" + className + "\", \"text\": \""
                + sanitizeLog(trace) + "\"}");
        log.debug(trace);
    }

    /**
     * Drops double quotes and tabs and turns backslashes into forward slashes, so the text cannot
     * close or escape the quoted JSON field it is placed in, then applies CSResource.stripBidi. A
     * null input fails at the first replace.
     */
    private String sanitizeLog(String log) {
        log = log.replace("\"", "");
        log = log.replace("\t", "");
        log = log.replace("\\", "/");
        log = CSResource.stripBidi(log);
        return log;
    }

    public ConnectorPlugin getPlugin() {
        return this.plugin;
    }

    public void setPlugin(ConnectorPlugin plugin) {
        this.plugin = plugin;
    }
}
