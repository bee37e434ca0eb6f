/*
 * Resolves the selectable label/value lists for plugin command fields, runs plugin commands as
 * external steps, and tracks which integrations are marked as running. For a scripted field,
 * request parameters and stored integration properties are substituted into the field's script
 * settings. The named command is then run through a PluginRunner, or its earlier output is taken
 * from a one-minute cache. The output is turned into allowed values, filtered by label and by an
 * items range, and returned as JSON. executeStep builds the command's property and environment
 * maps, collects logs into the Integration's report and deletes the step's working directory
 * afterwards.
 */
package com.ibm.cloud.torrotix.sync.plugin;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ibm.cloud.torrotix.sync.GroovyInstallation;
import com.ibm.cloud.torrotix.sync.SyncApplicationProperties;
import com.ibm.cloud.torrotix.sync.models.Integration;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Spring creates one shared instance by default, so the cache and the running-integrations map are
 * shared by every request that uses this helper.
 */
@Component
public class PluginHelper {

    private static final Logger log = Logger.getLogger(PluginHelper.class);
    /**
     * Environment variable names under which executeStep passes the JVM truststore path and
     * password to the plugin process.
     */
    public static String SSL_TRUSTSTORE = "SSL_TRUSTSTORE";
    public static String SSL_TRUSTSTORE_PASSWORD = "SSL_TRUSTSTORE_PASSWORD";

    private final PluginInitialization pluginInitialization;
    private final GroovyInstallation groovy;
    /**
     * Maps a key from getScriptedPropCacheKey to a script's raw output; only runs whose
     * executionStatus is Success are stored.
     */
    private final Cache<String, String> cache;
    /**
     * Passed to plugins as sync.url, pointing back at this service on the local server port.
     */
    private final String syncUrl;
    /**
     * Passed to plugins as sync.environment.
     */
    private final String syncEnv;

    /**
     * Run flags per integration id; a missing id reads as not running, and the concurrent map lets
     * separate request threads read and set flags.
     */
    private final Map<UUID, Boolean> runningIntegrationsMap;

    @Autowired
    public PluginHelper(PluginInitialization pluginInitialization, GroovyInstallation groovy,
            Environment environment, @Value("${server.port}") String serverPort) {
        this.pluginInitialization = pluginInitialization;
        this.groovy = groovy;
        // An entry expires one minute after its last read or write, so a value that is requested
        // at least once a minute stays cached.
        this.cache = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.MINUTES).build();
        this.syncUrl = "https://localhost:" + serverPort;

        String[] profiles = environment.getActiveProfiles();
        // Takes the first active Spring profile, or prod when none is active; profiles dev and
        // test give dev.
        this.syncEnv = (profiles == null || profiles.length == 0) ? "prod" : profiles[0];

        // Starts empty, so every integration reads as not running until setIntegrationToRunning is
        // called.
        this.runningIntegrationsMap = new ConcurrentHashMap<UUID, Boolean>();
    }

    /**
     * Returns an empty array unless the named command has a UI field named propDefName whose
     * definition carries scripted info with the COMMAND data source type. Only that case runs the
     * plugin or reads the cache and fills the array.
     */
    public JsonArray resolveExternalPropertiesValues(
        Integration provider,
        String propDefName,
        Plugin plugin,
        String commandName,
        String labelFilter,
        String range,
        HttpServletResponse response,
        UriInfo allQueryParams,
        HttpHeaders allHeaderParams)
    throws Exception {
        // Works on a mutable copy of the request's query parameters, so masked secure values can
        // be replaced before they are substituted into the script settings.
        MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<String, String>(allQueryParams.getQueryParameters());
        JsonArray result = new JsonArray();
        Command command = null;
        HttpPropInfo httpPropInfo = null;
        ScriptedPropInfo scriptedPropInfo = null;

        //If existing plugin props are masked, then get them from Persistent store
        if(provider != null && provider.getPropSheet() != null) {
            // A secure field that the client sends back as exactly **** is swapped for the stored
            // value, so the script gets the real secret. Any other value is passed through as a
            // new user-supplied value.
            for (PropDef propDef : provider.getPropSheetDef().getPropDefList()) {
                if (propDef.isSecure()) {
                    if ("****".equals(queryParams.getFirst(propDef.getName()))) {
                        queryParams.remove(propDef.getName());
                        // The old entry is removed first, so the stored value becomes the first
                        // and only value; later reads use get(0) or getFirst.
                        queryParams.add(propDef.getName(), provider.getPropSheet().getPropValue(propDef.getName()));
                    }
                }
            }
        }

        if (plugin != null) {
            // A missing command, UI definition or field leaves both infos null, and the method
            // then returns the empty array.
            command = plugin.getCommandByName(commandName);
            if (command != null && command.getUICommandDefinition() != null) {
                UICommandDefinition uiCommandDef = command.getUICommandDefinition();
                UIFieldDefinition field = uiCommandDef.getFieldByName(propDefName);
                if (field != null) {
                    // HTTP info is checked first, so a prop definition that has both kinds never
                    // takes the scripted branch.
                    if (field.getPropDef().getHttpPropInfo() != null) {
                        httpPropInfo = field.getPropDef().getHttpPropInfo();
                    } else if (field.getPropDef().getScriptedPropInfo() != null) {
                        scriptedPropInfo = field.getPropDef().getScriptedPropInfo();
                    }
                }
            }
        }

        if (scriptedPropInfo != null) {
            // set the cacheKey = relesasePropertiesProvider or plugin id
            String cacheKey = null;
            // Cached output is keyed by the existing integration's id, or by the plugin's id when
            // no integration exists yet.
            if (provider == null) {
                cacheKey = plugin.getId().toString();
            } else {
                cacheKey = provider.getId().toString();
            }

            // The substituted values go into a new info object, so the plugin's shared field
            // definition keeps its ${...} placeholders for later requests.
            ScriptedPropInfo infoWithResolvedProperties = new ScriptedPropInfo();
            if (scriptedPropInfo.getScriptedDataSourceType() == ScriptedPropInfo.ScriptedDataSourceType.COMMAND) {
                resolvedScriptedPropInfo(infoWithResolvedProperties, scriptedPropInfo, provider, queryParams);
                String output = null;

                // attempt to get this from the cache
                output = attemptRestoreFromCache(infoWithResolvedProperties, cacheKey);
                // Cache miss: the command is run and its output is read from the returned map.
                if (output == null) {
                    // it was not in the cache, resolve it
                    Map<String, String> outProps = resolvePropertiesFromScript(plugin, command,
                            infoWithResolvedProperties.getSource(), queryParams, provider);
                    // The plugin's Output property is preferred; otherwise standard output is
                    // used, with <br /> markers turned back into platform line breaks.
                    if (outProps.containsKey("outputProperty")) {
                        output = outProps.get("outputProperty");
                    } else {
                        output = outProps.get(PluginRunner.RESULT_STD_OUT);
                        output = output.replace("<br />", System.getProperty("line.separator"));
                    }

                    // A failed run is logged and not cached, so the next request runs the script
                    // again; its output is still parsed into allowed values below.
                    String status = outProps.get("executionStatus");
                    if (!"Success".equalsIgnoreCase(status)) {
                        log.error("Error getting value for property '" +
                                propDefName +
                                "' using plug-in '" +
                                plugin.getName() +
                                "' with command '" +
                                commandName +
                                "': " +
                                output);
                    }
                    else {
                        cache(infoWithResolvedProperties, cacheKey, output);
                    }
                }

                // The allowed values are taken from the output through the resolved info, which
                // carries the substituted format name and paths.
                List<PropDefAllowedValue> allowedValues = infoWithResolvedProperties.getAllowedValues(output);

                // Trims the list in place and may add a Content-Range header to the response.
                filterResolvedValues(allowedValues, labelFilter, range, response);

                result = getAllowedValuesJsonArray(allowedValues);
            }
        }

        return result;
    }

    private JsonArray getAllowedValuesJsonArray(List<PropDefAllowedValue> allowedValues) {
        JsonArray allowedValueJsonArray = new JsonArray();

        for (PropDefAllowedValue allowedValue : allowedValues) {
            allowedValueJsonArray.add(getAllowedValueJson(allowedValue));
        }

        return allowedValueJsonArray;
    }

    /**
     * Each value becomes an object with label and value members, in list order.
     */
    private JsonObject getAllowedValueJson(PropDefAllowedValue allowedValue) {
        JsonObject allowedValueJsonObject = new JsonObject();
        allowedValueJsonObject.addProperty("label", allowedValue.getLabel());
        allowedValueJsonObject.addProperty("value", allowedValue.getValue());

        return allowedValueJsonObject;
    }

    /**
     * An empty or null labelFilter or range skips that step. Label filtering runs before the
     * range, so the range indexes count only labels that passed the filter.
     */
    private void filterResolvedValues(List<PropDefAllowedValue> allowedValues, String labelFilter, String range,
            HttpServletResponse response) {

        // iterate through values and remove those that don't match the query
        if (!StringUtil.isEmpty(labelFilter)) {
            String namePatternRegex = labelFilter;

            // process query into regular expression
            namePatternRegex = namePatternRegex.replace("?", ".?");
            namePatternRegex = namePatternRegex.replace("*", ".*");
            // Each backslash becomes an optional literal backslash.
            namePatternRegex = namePatternRegex.replace("\\", "\\\\?");
            // any other regular expression character in the filter is taken literally
            namePatternRegex = namePatternRegex.replaceAll("[\\[\\](){}+^$|]", "\\\\$0");

            ListIterator<PropDefAllowedValue> it = allowedValues.listIterator();
            while (it.hasNext()) {
                PropDefAllowedValue allowedValue = it.next();
                // matches() must cover the whole label, so ab.* keeps abc but drops xabc; matching
                // is case-sensitive.
                if (!allowedValue.getLabel().matches(namePatternRegex)) {
                    it.remove();
                }
            }
        }

        // filter to just the range
        if (!StringUtil.isEmpty(range)) {
            // A bound can be empty, as in items=-9; the pattern still matches, but Integer.valueOf
            // then throws NumberFormatException.
            Pattern pattern = Pattern.compile("items=(\\d*)-(\\d*)"); // example: items=5-9
            Matcher matcher = pattern.matcher(range);
            if (matcher.find()) {

                // setup
                int startIndex = Integer.valueOf(matcher.group(1));
                // The requested end is inclusive, and adding one makes it exclusive. With 12
                // values, items=5-9 gives indexes 5 to 10 and keeps positions 5 through 9.
                int endIndex = Integer.valueOf(matcher.group(2)) + 1;
                // The size is taken before trimming, so the header reports the full filtered count
                // after the slash.
                int total = allowedValues.size();

                // confirm within allowed range
                if (endIndex > allowedValues.size()) {
                    // Clamped to the list size: with 12 values, items=10-20 keeps positions 10 and
                    // 11 and reports 10-11/12.
                    endIndex = allowedValues.size();
                }

                // remove the correct sublist from the results
                if (startIndex >= endIndex) {
                    // A start at or past the end empties the list: with 12 values, items=15-20
                    // clamps the end to 12 and reports 15-11/12.
                    allowedValues.clear();
                }
                else {
                    // subList is a view of allowedValues, so it is copied before retainAll changes
                    // that list.
                    List<PropDefAllowedValue> sublist =
                        new ArrayList<>(allowedValues.subList(startIndex, endIndex));
                    // retainAll keeps every element equal to one in the copied range, so equal
                    // values outside the range also stay.
                    allowedValues.retainAll(sublist);
                }

                // setup the correct range response
                StringBuilder sb = new StringBuilder();
                // The header is built as start, end minus one, then the pre-trim total; items=5-9
                // on 12 values gives 5-9/12.
                sb.append(startIndex).append('-').append(endIndex - 1).append('/').append(total);
                response.addHeader("Content-Range", sb.toString());
            }
        }
    }

    /**
     * Substitutes parameters into each of the seven script settings and writes the results into
     * the given target, which is also returned. The resolved source later replaces the command
     * name that the runner executes.
     */
    public ScriptedPropInfo resolvedScriptedPropInfo(ScriptedPropInfo infoWithResolvedProperties, ScriptedPropInfo info,
            Integration provider, MultivaluedMap<String, String> allTempParams) throws Exception {
        infoWithResolvedProperties.setArguments(resolveProperties(provider, allTempParams, info.getArguments()));
        infoWithResolvedProperties.setDataSourceType(resolveProperties(provider, allTempParams, info.getDataSourceType()));
        infoWithResolvedProperties.setBasePath(resolveProperties(provider, allTempParams, info.getBasePath()));
        infoWithResolvedProperties.setValuePath(resolveProperties(provider, allTempParams, info.getValuePath()));
        infoWithResolvedProperties.setLabelPath(resolveProperties(provider, allTempParams, info.getLabelPath()));
        infoWithResolvedProperties.setFormatName(resolveProperties(provider, allTempParams, info.getFormatName()));
        infoWithResolvedProperties.setSource(resolveProperties(provider, allTempParams, info.getSource()));
        return infoWithResolvedProperties;
    }

    /**
     * Attempts to get the cached data for this scripted property information.
     *
     * @param info      The scripted property information.
     * @param key       The ID used to identify this cached object.
     * @return          The cached string data, or null if it is not in the cache.
     */
    private String attemptRestoreFromCache(ScriptedPropInfo info, String key) {
        String result = null;

        if (cache != null) {
            // The lookup key is built from the substituted source and format name, so changing
            // either of them gives a separate cache entry.
            result = cache.getIfPresent(getScriptedPropCacheKey(info, key));
        }

        return result;
    }

    /**
     * Caches the data for this scripted property information.
     *
     * @param info      The scripted property information.
     * @param key       The ID used to identify this cached object.
     * @param data      The data to be cached.
     */
    private void cache(ScriptedPropInfo info, String key, String data) {
        if (cache != null) {
            cache.put(getScriptedPropCacheKey(info, key), data);
        }
    }

    /**
     * Runs the command in soft-failure mode, so a failed run returns its status in the result
     * instead of throwing.
     */
    public Map<String, String> resolvePropertiesFromScript(
            Plugin plugin,
            Command command,
            String source,
            MultivaluedMap<String, String> allTempParams,
            Integration integration)
            throws Exception {
        Map<String, String> pluginProps = new HashMap<>();

        // Only query parameters named after one of the command's UI fields are passed to the
        // plugin, and each passes its first value.
        for (UIFieldDefinition field : command.getUICommandDefinition().getFields()) {
            // add all that we need to retrieve the remote release properties
            if (allTempParams != null && allTempParams.containsKey(field.getName())) {
                pluginProps.put(field.getName(), allTempParams.get(field.getName()).get(0));
            }
        }

        // Passes no extra environment and the integration so that its stored properties are added
        // too.
        return executeStep(plugin, command, source, pluginProps, null, integration, true);
    }

    /**
     * Gets a key usable in a cache to identify the scripted property definition parameters
     * and external ID.
     *
     * @param info          The scripted property definition.
     * @param key           The server-side ID for this requested property.
     *
     * @return              The key that uniquely identifies this combination of parameters.
     */
    String getScriptedPropCacheKey(ScriptedPropInfo info, String key) {
        // Example: source getProjects, format json and key 1234 give
        // ScriptedPropInfo[getProjectsjson@1234]. Arguments and paths are not part of the key, so
        // infos differing only in those share an entry.
        StringBuilder sb = new StringBuilder();

        sb.append(info.getClass().getSimpleName()).append("[");

        // A null source or format name is concatenated as the text null.
        sb.append(info.getSource() + info.getFormatName()).append("@").append(key);

        sb.append("]");

        return sb.toString();
    }

    /**
    Executes the step on the provided plugin and captures any output. Cleans up the working dir.
    */
    public Map<String, String> executeStep(
        Plugin plugin,
        Command command,
        String source,
        Map<String, String> extraParameters,
        Map<String, String> extraEnv,
        Integration integration,
        boolean softFailure)
    throws Exception {
        // Stays null until the runner returns, so the finally block skips cleanup when setup or
        // the run itself throws.
        Map<String, String> result = null;
        // Per-run JSON-like log lines, stored in the result as the list's toString text.
        List<String> executionLogs = new ArrayList<>();

        try {
            // Later steps set precedence. Integration properties only fill keys that are absent,
            // sync properties and group-field bundles overwrite, and extra parameters start the
            // map.
            Map<String, String> pluginProps = new HashMap<String, String>();

            // add any specified parameters first
            if (extraParameters != null) {
                pluginProps.putAll(extraParameters);
            }

            addIntegrationProps(integration, pluginProps);
            // add sync specific properties
            addSyncProperties(pluginProps);

            // Each GROUP field gets a JSON array built from the integration's stored fieldName:id
            // properties.
            for (UIFieldDefinition field : command.getUICommandDefinition().getFields()) {
                if (field.getType().equals(UIFieldDefinition.UIFieldType.GROUP.toString())) {
                    JsonArray mappingValues = getMappingBundle(field, integration);
                    pluginProps.put(field.getName(), mappingValues.toString());
                }
            }

            // Caller-supplied variables are copied first; the JVM, Groovy, truststore and
            // connector values below overwrite same-named entries.
            Map<String, String> envProps = new HashMap<String, String>();
            // the requested environment first; the service's own values below take precedence
            if (extraEnv != null) {
                envProps.putAll(extraEnv);
            }

            if (StringUtils.isNotBlank(System.getProperty("java.home"))) {
                envProps.put("JAVA_HOME", System.getProperty("java.home"));
            }
            if (groovy != null && StringUtils.isNotBlank(groovy.getGroovyHomePath())) {
                envProps.put("GROOVY_HOME", groovy.getGroovyHomePath());
            }
            // Both truststore entries are set only when both the path and the password system
            // properties are non-blank.
            if (StringUtils.isNotBlank(System.getProperty("javax.net.ssl.trustStore"))
                    && StringUtils.isNotBlank(System.getProperty("javax.net.ssl.trustStorePassword"))) {
                envProps.put(SSL_TRUSTSTORE, System.getProperty("javax.net.ssl.trustStore"));
                envProps.put(SSL_TRUSTSTORE_PASSWORD, System.getProperty("javax.net.ssl.trustStorePassword"));
            }
            if(System.getProperty("torrotix.connector.sslProtocol") != null){
                envProps.put("torrotix.connector.sslProtocol", System.getProperty("torrotix.connector.sslProtocol"));
            }
            if(System.getProperty("torrotix.connector.cipherSuite") != null){
                envProps.put("torrotix.connector.cipherSuite", System.getProperty("torrotix.connector.cipherSuite"));
            }

            // A resolved script source replaces the command name that is actually run; the header
            // log below still shows the command's own name.
            String commandName = command.getName();
            if (source != null) {
                commandName = source;
            }

            // The runner resolves the plugin under the repository directory from
            // PluginInitialization and uses the JVM temp directory as its base.
            PluginRunner runner = new PluginRunner(
                    plugin,
                    commandName,
                    pluginInitialization.getPluginRepoDir(),
                    System.getProperty("java.io.tmpdir"),
                    null,
                    null,
                    pluginProps,
                    envProps,
                    null);

            addLog(Integration.LogType.INFO.toString(), "----" + command.getName() + "----", integration);
            Map<String, String> outPut = runner.executePluginStep();
            result = runner.extractResult(outPut);

            // The step's properties text is parsed with java.util.Properties; Status is read to
            // decide success below.
            InputStream input =
                new ByteArrayInputStream(result.get(PluginRunner.RESULT_PROPS).getBytes());
            Properties outPutProps = new Properties();
            outPutProps.load(input);
            String status = outPutProps.getProperty("Status");
            // Every output property except exitCode, LOI and Status is copied into the plugin
            // properties and logged at TRACE level.
            for (String key : outPutProps.stringPropertyNames()) {
                if(!key.equals("exitCode") && !key.equals("LOI") && !key.equals("Status")){
                    String value = outPutProps.getProperty(key);
                    pluginProps.put(key, value);
                    addLog(executionLogs, Integration.LogType.TRACE.toString(), "OutPutProps: " + key + "=" + value);
                }
            }

            // Success logs standard output. Any other non-null status logs standard output and
            // standard error, and throws unless softFailure is set; with no standard error the
            // message is Could not establish connection. A null status takes neither branch and
            // never throws.
            if (status != null && status.equalsIgnoreCase("Success")) {
                addLog(executionLogs, Integration.LogType.INFO.toString(), result.get(PluginRunner.RESULT_STD_OUT));
            } else if(status != null && !status.equalsIgnoreCase("Success")) {
                if(result.get(PluginRunner.RESULT_STD_ERR) != null) {
                    addLog(executionLogs, Integration.LogType.ERROR.toString(), result.get(PluginRunner.RESULT_STD_OUT));

                    addLog(Integration.LogType.ERROR.toString(), result.get(PluginRunner.RESULT_STD_ERR), integration);
                    if(!softFailure) {
                        throw new RuntimeException(result.get(PluginRunner.RESULT_STD_OUT)
                                + " " + result.get(PluginRunner.RESULT_STD_ERR));
                    }
                }
                else {
                    if (!softFailure) {
                        throw new RuntimeException("Could not establish connection");
                    }
                }
            }
            // Standard output goes into the integration's report on every path that reaches here,
            // including soft failures.
            addLog(Integration.LogType.INFO.toString(), result.get(PluginRunner.RESULT_STD_OUT), integration);

            // Output is stored under two keys; resolveExternalPropertiesValues reads
            // outputProperty.
            if (outPutProps.containsKey("Output")) {
                result.put("executionOutput", outPutProps.getProperty("Output"));
                result.put("outputProperty", outPutProps.getProperty("Output").toString());
            }

            result.put("executionLogs", executionLogs.toString());
            result.put("executionStatus", status);

            input.close();
        }
        finally {
            // Runs after success and after any exception thrown once result is set. The working
            // directory is deleted unless it has no parent or is the user's home directory. A
            // failed delete is only logged.
            if (result != null && result.get(PluginRunner.RESULT_CWD) != null) {
                try {
                    String userHome = (new File(System.getProperty("user.home"))).getAbsolutePath();
                    File tempDirectory = new File(result.get(PluginRunner.RESULT_CWD));
                    if(tempDirectory.getParentFile() != null
                            && !tempDirectory.getAbsolutePath().equals(userHome)){
                        IO.delete(tempDirectory);
                    }
                }
                catch (Exception e) {
                    log.error("Could not delete command transient files directory: ", e);
                }
            }
        }

        return result;
    }

    /**
     * Add sync properties to the plugin props structure.
     *
     * @param pluginProps   The structure into which to insert properties.
     */
    void addSyncProperties(Map<String, String> pluginProps) {

        // Only sync.name has a default of empty text; a missing id or token is stored as null.
        Properties appProps = SyncApplicationProperties.getProperties();

        pluginProps.put("sync.id", appProps.getProperty("sync.id"));
        pluginProps.put("sync.name", appProps.getProperty("sync.name", ""));
        pluginProps.put("sync.token", appProps.getProperty("sync.token"));
        pluginProps.put("sync.environment", syncEnv);
        pluginProps.put("sync.url", syncUrl);
    }

    /**
     * The id and name always overwrite, while stored property values only fill keys not already
     * set, such as values passed as extra parameters.
     */
    void addIntegrationProps(Integration integration, Map<String, String> pluginProps) {
        if (integration != null) {
            pluginProps.put("releaseIntegrationProvider", integration.getId().toString());
            pluginProps.put("integrationName", integration.getName());

            if(integration.getPropSheet() != null) {
                for (PropValue prop : integration.getPropSheet().getPropValueList()) {
                    if(!pluginProps.containsKey(prop.getName())) {
                        pluginProps.put(prop.getName(), prop.getValue());
                    }
                }
            }
        }
    }

    /**
     * To prepare the group mapping properties bundle based on the prop name
     * Prop Name eg: "filesystemFields:filesystemPath:filesystemType"
     */
    private JsonArray getMappingBundle(UIFieldDefinition field, Integration integration)
            throws Exception {
        // Builds one JSON object per stored property whose name starts with the field name and a
        // colon.
        JsonArray mappingValues = new JsonArray();
        // without an integration, as when resolving values for a new one, nothing is mapped yet
        if (integration == null) {
            return mappingValues;
        }
        // Field filesystemFields with stored filesystemFields:abc=/tmp and children named
        // filesystemPath first and filesystemType last gives
        // {"filesystemPath":"abc","filesystemType":"/tmp"}. Only the text after the first colon
        // becomes the id, so a:b:c yields b:c.
        for (PropValue prop : integration.getPropSheet().getPropValueList()) {
            if (prop.getName().startsWith(field.getName() + ":")) {
                JsonObject mappingValue = new JsonObject();
                String idMaster = prop.getName()
                        .substring(prop.getName().indexOf(":") + 1, prop.getName().length());
                mappingValue.addProperty(field.getChildren().first().getName(), idMaster);
                mappingValue.addProperty(field.getChildren().last().getName(), prop.getValue());
                mappingValues.add(mappingValue);
            }
        }
        return mappingValues;
    }

    /**
     * Appends a className/text JSON-like line to the integration's execution report when one is
     * given; the text is always written to the debug log.
     */
    public void addLog(String className, String trace, Integration integration) {
        if(integration != null) {
            integration.executionReport.add("{\"className\": \""+ className+ "\", \""+
                    "text\": \""+ sanitizeLog(trace) +"\"}");
        }
        log.debug(trace);
    }

    /**
     * Same entry format as the other addLog, but it goes into the caller's list instead of an
     * integration report.
     */
    public void addLog(List<String> logs, String className, String trace) {
        logs.add("{\"className\": \""+ className+ "\", \""+
                "text\": \""+ sanitizeLog(trace) +"\"}");
        log.debug(trace);
    }

    /**
     * Removes quotes and tabs and turns backslashes into slashes, so the text cannot end the
     * quoted JSON string early; C:\tmp "x" becomes C:/tmp x.
     */
    public String sanitizeLog(String log) {
        log = log.replace("\"", "");
        log = log.replace("\t", "");
        log = log.replace("\\", "/");
        return log;
    }

    /**
     * Treats the value as plain text, with no decryption step.
     */
    public String resolveProperties(Integration integration, MultivaluedMap<String, String> allTempParams, String value) {
        return resolveProperties(integration, allTempParams, value, false);
    }

    public String resolveProperties(Integration integration, MultivaluedMap<String, String> allTempParams, String value, boolean isEncryptedValue) {

        if(value != null) {
            //Resolve the encryption for the field value
            if(isEncryptedValue) {
                try {
                    value = CryptStringUtil.decrypt(value);
                } catch (GeneralSecurityException e) {
                    log.error("Could not decrypt secured value", e);
                }
            }

            //Resolving the field value with URL query params
            if (allTempParams != null && allTempParams.size() > 0) {
                for (Map.Entry<String, List<String>> entry : allTempParams.entrySet()) {
                    if (entry.getKey() != null && value.contains("${" + entry.getKey() + "}")) {
                        value = value.replace("${" + entry.getKey() + "}",
                                entry.getValue().get(0));
                    }
                }
            }

            //Resolving the field value with already stored props
            if (integration != null) {
                if (integration.getPropSheet() != null) {
                    if (value != null) {
                        for(PropValue propvalue : integration.getPropSheet().getPropValueList()) {
                            if (value.contains("${" + propvalue.getName() + "}")) {
                                value = value.replace("${" + propvalue.getName() + "}",
                                        propvalue.getValue());
                            }
                        }
                    }
                }
            }
        }

        return value;
    }

    /**
     * An id never set, or set to not running, returns false.
     */
    public Boolean isIntegrationRunning(UUID integrationId) {
        Boolean result = runningIntegrationsMap.get(integrationId);
        if (result == null) {
            result = false;
        }
        return result;
    }

    public void setIntegrationToRunning(UUID integrationId) {
        runningIntegrationsMap.put(integrationId, true);

    }

    public void setIntegrationToNotRunning(UUID integrationId) {
        // Stores false instead of removing the id, so the map keeps one entry for each integration
        // that was ever marked.
        runningIntegrationsMap.put(integrationId, false);
    }
}
