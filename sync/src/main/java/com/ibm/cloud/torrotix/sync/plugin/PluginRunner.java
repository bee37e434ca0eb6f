/*
 * Runs one plugin command on the local machine and reports where its files ended up.
 * executePluginStep builds an AutomationPluginRuntime around a PluginFetcher for the stored
 * plugin. It writes the plugin properties and environment properties into property files in a
 * fresh temporary directory, then passes those files, the working directory, secure values and
 * impersonation token to executeCommand. It returns the paths of the input, output-properties,
 * stdout and log files, not their contents. extractResult takes that map and reads the files back
 * into strings, so it must be called with executePluginStep's result.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.plugin.loader.PluginFetcher;
import com.torrotix.air.plugin_command.runtime.AutomationPluginRuntime;
import com.torrotix.air.plugin_command.runtime.ShellHelper;
import com.torrotix.air.plugin_command.runtime.StepExecutionInfo;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.commons.util.IO;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Used to run a plugin step on the local system.
 */
public class PluginRunner {
    private final static Logger log = Logger.getLogger(PluginRunner.class);
    
    public static String PROP_PLUGIN_ID = "plugin_id";
    public static String PROP_PLUGIN_VER = "plugin_ver";
    public static String PROP_COMMAND_NAME = "step_name";
    public static String PROP_WORK_DIR_NAME = "work_dir_name";
    public static String PROP_PROPS = "props";
    public static String PROP_ENV_PROPS = "env_props";
    public static String PROP_SECURE_VALUES = "secure_values";
    public static String PROP_LOGS_URL = "logs_url";
    public static String PROP_IMPERSONATION_TOKEN = "imp_token";
    public static String PROP_AUTH_TOKEN = "auth_token";
    public static String LOG_PROP = "log_prop";
    public static String ERR_PROP = "err_prop";
    public static String EXIT_CODE_PROP = "exit_code_prop";
    public static String POST_PROCESS_BODY = "post_process_body";

    
    public static String PROP_FIN = "FIN";
    
    public static String STDOUT_FILE = "stdout_file";
    public static String OUT_FILE_PROP = "out_file";
    public static String INPUT_FILE_PROP = "input_file";
    public static String ERR_FILE_PROP = "err_file";
    public static String LOG_URL_PROP = "log_url_prop";
    public static String LOG_SEMAPHORE_PROP = "log_semaphore_prop";
    
    public static String RESULT_CWD = "cwd";
    public static String RESULT_PROPS = "props_content";
    public static String RESULT_STD_OUT = "out_content";
    public static String RESULT_STD_ERR = "err_content";
    
    private final Plugin plugin;
    private final String commandName;
    private final File pluginStorageDir;
    private final String workDirName;
    private final String postProcBody ;
    private final ImpersonationToken impersonationToken;
    private final Map<String, String> pluginProps; 
    private final Map<String, String> envProps; 
    private final Set<String> secureValues; 
    
    public PluginRunner(Plugin plugin, String commandName, File pluginStorageDir, 
            String workDirName, String postProcBody, 
            ImpersonationToken impersonationToken,
            Map<String, String> pluginProps, 
            Map<String, String> envProps,
            Set<String> secureValues) {
        super();
        this.plugin = plugin;
        this.commandName = commandName;
        this.pluginStorageDir = pluginStorageDir;
        this.workDirName = workDirName;
        this.postProcBody = postProcBody;
        this.impersonationToken = impersonationToken;
        this.envProps = envProps;
        this.pluginProps = pluginProps;
        // A null set is replaced with an empty one, so later size logging and the runtime call
        // always get a non-null set.
        this.secureValues = (secureValues == null ? new HashSet<String>() : secureValues);
    }

    /**
     * This method executes the plugin steps. It catches all exceptions and logs
     * them.
     */
    public Map<String, String> executePluginStep() {
        Map<String, String> result = new HashMap<String, String>();
        Properties outputProps = new Properties();
        // Each call gets its own StepExecutionInfo keyed by a new random UUID, which is handed to
        // the runtime with the command.
        StepExecutionInfo info = new StepExecutionInfo(UUID.randomUUID());
        try {

            PluginFetcher fetcherLocal = new PluginFetcher(this.pluginStorageDir,this.plugin);
            AutomationPluginRuntimeMarshallEngine engine =
                AutomationPluginRuntimeMarshallEngine.getInstance();

            AutomationPluginRuntime runtime = new AutomationPluginRuntime(
                    fetcherLocal, engine);
            runtime.setDisplayDetailsInOutput(true);

            File workingDir = new File(this.workDirName);
            log.debug("Working Directory: " + workingDir.getAbsolutePath());
            
            // Missing parent directories are created too, so a path such as a/b/work works when
            // only a exists.
            if (!workingDir.exists()) {
                workingDir.mkdirs();
            }
            if (this.secureValues != null) {
                log.trace("Received SECURE VALUES: " + this.secureValues.size() + " entries.");
            }
            File tempDir = null;
            File tempOutFile = null;
            File tempErrFile = null;
            File tempInputPropsFile = null;
            File tempOutputPropsFile = null;
            File tempEnvPropsFile = null;
            OutputStream tempInputPropsFileStream = null;
            OutputStream tempEnvPropsFileStream = null;
            try {
                log.debug("Executing plug-in step...");
                // createTempFile only reserves a unique name such as cloud-sync-command-48213 in
                // the system temp directory; the delete and mkdirs that follow replace that empty
                // file with a directory of the same name.
                tempDir = File.createTempFile("cloud-sync-command-","");
                log.debug("Temp Directory: " + tempDir.getAbsolutePath());
                tempDir.delete();
                tempDir.mkdirs();
                tempOutFile = new File(tempDir, "stdOut.txt");
                tempErrFile = new File(tempDir, "log.txt");
                tempInputPropsFile = new File(tempDir, "input.props");
                tempOutputPropsFile = new File(tempDir, "output.props");
                tempEnvPropsFile = new File(tempDir, "env.props");
                // The helper is registered through setInstance and then reached through
                // getInstance for the chmod, using the platform default charset.
                ShellHelper helper = new ShellHelper(Charset.defaultCharset());
                ShellHelper.setInstance(helper);
                ShellHelper.getInstance().chmodDirectory(tempDir, "wr");
                try {
                    Properties tempInputProps = new Properties();
                    // Null values are skipped because Properties, being a Hashtable, throws
                    // NullPointerException on a null value.
                    for (String key : this.pluginProps.keySet()) {
                        if (this.pluginProps.get(key) != null) {
                            tempInputProps.put(key, this.pluginProps.get(key));
                        }
                    }
                    tempInputPropsFileStream = new FileOutputStream(tempInputPropsFile);
                    tempInputProps.store(tempInputPropsFileStream, "");
                }
                finally {
                    IO.close(tempInputPropsFileStream);
                }
                try {
                    Properties tempEnvProps = new Properties();
                    // Unlike the plugin properties, env values are not filtered, so a null value
                    // here throws and lands in the catch below.
                    tempEnvProps.putAll(this.envProps);
                    tempEnvPropsFileStream = new FileOutputStream(tempEnvPropsFile);
                    tempEnvProps.store(tempEnvPropsFileStream, "");
                }
                finally {
                    IO.close(tempEnvPropsFileStream);
                }
                
                // Paths are recorded before the command runs, so the caller still gets them,
                // including the log file that receives the stack trace, if executeCommand throws.
                result.put(INPUT_FILE_PROP, tempInputPropsFile.getAbsolutePath());
                result.put(OUT_FILE_PROP, tempOutputPropsFile.getAbsolutePath());
                result.put(STDOUT_FILE, tempOutFile.getAbsolutePath());
                result.put(ERR_FILE_PROP, tempErrFile.getAbsolutePath());

                runtime.setDisplayDetailsInOutput(false);
                // The runtime gets the two property files prepared above, plus the
                // output-properties, stdout and log paths inside the temp directory, the working
                // directory, the secure values, the token, the step info and the post-processing
                // body.
                runtime.executeCommand(this.plugin.getPluginId(),
                        this.plugin.getPluginVersion(), this.commandName,
                        tempInputPropsFile, tempEnvPropsFile, tempOutputPropsFile, 
                        workingDir, tempOutFile, tempErrFile,
                        this.secureValues, null, this.impersonationToken,
                        info, this.postProcBody);
                log.debug("PluginRuntimeServer.handleMessage() executed plug-in step");
            } catch (Exception e) {
                log.error("Exception running plug-in command", e);
                // String.valueOf turns a null message into the text "null", since Properties
                // rejects null values.
                outputProps.put("Exception", String.valueOf(e.getMessage()));
                PrintWriter logWriter = null;
                try {
                    // If the failure happened before tempErrFile was assigned, this throws
                    // NullPointerException, which the inner catch only logs.
                    if (!tempErrFile.exists()) {
                        tempErrFile.createNewFile();
                    }
                    // PrintWriter on a File truncates it, so the stack trace replaces anything the
                    // runtime had already written to the log.
                    logWriter = new PrintWriter(tempErrFile);
                    e.printStackTrace(logWriter);
                } catch (Exception ex) {
                    log.error("Error writing plug-in runtime exception to log file!",
                            ex);
                } finally {
                    IO.close(logWriter);
                }
            }
        } catch (Exception ex) {
            // Reached when building the fetcher, runtime or working directory fails; result is
            // then still empty.
            log.error("Exception attempting to run plug-in command", ex);
        }
        
        return result;
    }


    /**
     * Expects the output-properties, log and stdout path keys from executePluginStep. The File
     * objects are built before the try, so a missing key is not handled by the catch below.
     * RESULT_CWD is the temp directory holding the output files, not the command's working
     * directory.
     */
    Map<String, String> extractResult(Map<String, String> outPut) {
        Map<String, String> result = new HashMap<String, String>();
        final File propsFile = new File(outPut.get(OUT_FILE_PROP));
        final File errFile = new File(outPut.get(ERR_FILE_PROP));
        final File outFile = new File(outPut.get(STDOUT_FILE));
        try {
            result.put(RESULT_CWD, propsFile.getParentFile().getAbsolutePath());
            result.put(RESULT_STD_ERR, IO.readTextFile(errFile));
            result.put(RESULT_STD_OUT, IO.readTextFile(outFile));
            result.put(RESULT_PROPS, IO.readTextFile(propsFile));
        }
        catch (Exception e) {
            log.error("Could not parse command results", e);
        }
        return result;
    }
}
