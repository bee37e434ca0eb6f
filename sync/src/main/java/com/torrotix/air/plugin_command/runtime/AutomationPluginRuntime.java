package com.torrotix.air.plugin_command.runtime;

import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.air.plugin_command.postprocess.PostProcessRuntime;
import com.torrotix.air.plugin_command.xml.AutomationPluginRuntimeMarshallEngine;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;

/**
 * Runs one step of an extracted plug-in as a process. The process gets the paths of its input and
 * output property files in the environment variables INPUT_PROPS and OUTPUT_PROPS.
 */
public class AutomationPluginRuntime {
    public static final String INPUT_PROPS_ENV = "INPUT_PROPS";
    public static final String OUTPUT_PROPS_ENV = "OUTPUT_PROPS";
    public static final String EXIT_CODE_PROP = "exitCode";
    public static final String STATUS_PROP = "Status";
    public static final String STATUS_FAILURE = "Failure";

    private final Fetcher fetcher;
    private final AutomationPluginRuntimeMarshallEngine engine;
    private boolean displayDetailsInOutput;

    public AutomationPluginRuntime(Fetcher fetcher, AutomationPluginRuntimeMarshallEngine engine) {
        this.fetcher = fetcher;
        this.engine = engine;
    }

    /**
     * When set, the command line and working directory are also written at the top of the step's
     * output, not only to the runtime's log.
     */
    public void setDisplayDetailsInOutput(boolean displayDetailsInOutput) {
        this.displayDetailsInOutput = displayDetailsInOutput;
    }

    /**
     * Runs the step and writes its output (stdout and stderr) to <var>outFile</var>, the runtime's
     * log (with what the post-processing script prints) to <var>logFile</var> and the output
     * properties to <var>outputPropsFile</var>: those the process wrote there, then exitCode, then
     * what the post-processing script sets (Status). All three files are written on every path; a
     * step that can't run gets Status Failure.
     *
     * @param envPropsFile the environment for the process, on top of the service's own; the
     *      step's property-to-environment names add those input properties
     * @param secureValues values masked in the runtime's log
     * @param logsUrl unused: the step's output stays in <var>outFile</var>
     * @param impersonationToken unused: steps run as the service's user
     * @param postProcessBody replaces the step's post-processing script when not null
     */
    public void executeCommand(String pluginId, Long version, String commandName,
            File inputPropsFile, File envPropsFile, File outputPropsFile,
            File workDir, File outFile, File logFile,
            Set<String> secureValues, String logsUrl, ImpersonationToken impersonationToken,
            StepExecutionInfo info, String postProcessBody) throws IOException {
        Properties outputProps = new Properties();
        PrintWriter log = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile),
                ShellHelper.getInstance().getCharset()), true);
        new FileOutputStream(outFile).close();
        try {
            log.println("Step " + info.getId() + ": '" + commandName + "' of plug-in " + pluginId
                    + " v" + version);
            File pluginDir = fetcher.getPluginDir(pluginId, version);
            try {
                AutomationPlugin plugin = engine.unmarshall(pluginDir);
                Command command = plugin.getCommandByName(commandName);
                if (command == null) {
                    throw new IllegalArgumentException("Plug-in " + pluginId + " v" + version
                            + " has no step named '" + commandName + "'");
                }

                Properties inputProps = load(inputPropsFile);
                Map<String, String> env = new HashMap<String, String>(System.getenv());
                Properties envProps = load(envPropsFile);
                for (String name : envProps.stringPropertyNames()) {
                    env.put(name, envProps.getProperty(name));
                }
                for (String name : command.getPropertyToEnvironmentList()) {
                    if (inputProps.getProperty(name) != null) {
                        env.put(name, inputProps.getProperty(name));
                    }
                }
                env.put(INPUT_PROPS_ENV, inputPropsFile.getAbsolutePath());
                env.put(OUTPUT_PROPS_ENV, outputPropsFile.getAbsolutePath());

                String[] commandLine = resolve(command.getCommand(), pluginDir, env);
                String details = "Command: " + mask(StringUtils.join(commandLine, ' '), secureValues)
                        + System.lineSeparator() + "Working directory: " + workDir.getAbsolutePath();
                log.println(details);
                if (displayDetailsInOutput) {
                    FileUtils.writeByteArrayToFile(outFile, (details + System.lineSeparator()).getBytes(), true);
                }

                int exitCode = run(commandLine, env, workDir, outFile);
                log.println("Exit code: " + exitCode);
                outputProps.putAll(load(outputPropsFile));
                outputProps.setProperty(EXIT_CODE_PROP, String.valueOf(exitCode));

                String script = postProcessBody != null ? postProcessBody : command.getPostProcessingScript();
                if (StringUtils.isNotBlank(script)) {
                    ByteArrayOutputStream commandOut = new ByteArrayOutputStream();
                    PostProcessRuntime.evaluate(outFile, outputProps, script, commandOut);
                    log.print(commandOut.toString());
                }
            }
            finally {
                fetcher.release(pluginId, version);
            }
        }
        catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.println("Error running the step: " + e);
            outputProps.setProperty(STATUS_PROP, STATUS_FAILURE);
        }
        finally {
            log.close();
            store(outputProps, outputPropsFile);
        }
    }

    /**
     * The executable command line: ${NAME} references in the program and the arguments are taken
     * from the environment, and FILE and PATH arguments are made absolute in the plug-in folder.
     */
    String[] resolve(CommandLine commandLine, File pluginDir, Map<String, String> env) {
        StrSubstitutor substitutor = new StrSubstitutor(env);
        List<Arg> args = new ArrayList<Arg>();
        for (Arg arg : commandLine.getArgs()) {
            String value = substitutor.replace(arg.getValue());
            if (arg.getType() != Arg.ArgType.VALUE) {
                value = new File(pluginDir, value).getAbsolutePath();
            }
            args.add(new Arg(value, arg.getType()));
        }
        return new CommandLine(substitutor.replace(commandLine.getProgram()), args).getExecuteCommand();
    }

    private int run(String[] commandLine, Map<String, String> env, File workDir, File outFile)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(Arrays.asList(commandLine))
            .directory(workDir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(outFile));
        builder.environment().putAll(env);
        Process process = builder.start();
        process.getOutputStream().close();
        return process.waitFor();
    }

    private static String mask(String text, Set<String> secureValues) {
        if (secureValues != null) {
            for (String value : secureValues) {
                if (StringUtils.isNotEmpty(value)) {
                    text = text.replace(value, "****");
                }
            }
        }
        return text;
    }

    private static Properties load(File file) throws IOException {
        Properties props = new Properties();
        if (file != null && file.isFile()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            }
            finally {
                in.close();
            }
        }
        return props;
    }

    /**
     * Stores every value as text, since a post-processing script may put numbers.
     */
    private static void store(Properties props, File file) throws IOException {
        Properties text = new Properties();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            text.setProperty(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            text.store(out, "");
        }
        finally {
            out.close();
        }
    }
}
