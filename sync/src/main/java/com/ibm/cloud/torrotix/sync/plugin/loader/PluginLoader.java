/*
 * Installs a staged connector plug-in archive: it hashes the zip, checks its signature when one is
 * present, parses plugin.xml, and compares the result with what the DAO already holds to pick a
 * LoadType. loadPlugin is the entry point and drives every other step in order. It copies the
 * archive and a hash file into the plug-in directory, then creates, upgrades or updates the
 * persisted plug-in, its commands and their UI definitions according to the load type. Finally it
 * stamps the release version from info.xml, closes the zip and deletes the staged file. Each
 * instance is bound to one staged file and one plug-in directory given at construction, and the
 * protected hooks let subclasses change how the archive is read or checked.
 */
package com.ibm.cloud.torrotix.sync.plugin.loader;

import com.ibm.cloud.torrotix.sync.models.Integration;
import com.ibm.cloud.torrotix.sync.persistence.cloud.ConnectorPluginCloudDao;
import com.ibm.cloud.torrotix.sync.persistence.cloud.IntegrationCloudDao;
import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.ibm.cloud.torrotix.sync.plugin.UICommandDefinition;
import com.ibm.cloud.torrotix.sync.plugin.UIFieldDefinition;
import com.ibm.cloud.torrotix.sync.plugin.connector.ConnectorPlugin;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandGroupProperty;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandPropertyExtension;
import com.torrotix.air.plugin.server.xml.URServerPluginXmlParser;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;
import com.torrotix.air.plugin_command.validation.PluginUpgradeValidator;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.xml.DOMUtils;
import com.torrotix.commons.xml.marshall.MarshallingContext;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Each loader handles exactly one staged archive (pluginFile), so a new instance is needed for
 * each upload, and loadPlugin consumes the file by deleting it in its finally block.
 */
public class PluginLoader {
    /**
     * Outcome of comparing an uploaded plug-in with the persisted ones by id, version and file
     * hash; getLoadType computes it and the switch in loadPlugin acts on it.
     */
    public enum LoadType {
        /**
         * No plug-in with this id exists yet, so it is created from scratch.
         */
        NEW,
        /**
         * Same id, version and SHA-256 hash as a persisted plug-in, so nothing in the DAO is
         * rewritten.
         */
        NO_CHANGE, 
        /**
         * A strictly higher version of an existing id, so it is handled as an upgrade that reads
         * upgrade.xml and repoints integrations.
         */
        API_CHANGE, 
        /**
         * Same id and version but a different hash with an equal API, or an archive missing on
         * disk, so only metadata is refreshed.
         */
        IMPL_CHANGE
    }
    
    private static final Logger log = Logger.getLogger(PluginLoader.class);

    /**
     * Not referenced by the code shown here; the target directory comes from the pluginDir
     * constructor argument.
     */
    public static final String PLUGIN_IMPORT_DIRECTORY = "repo";
    //namespace the plug-in XML conforms to
    public static final String PLUGIN_SERVER_NS = "http://www.torrotix.com/PluginServerXMLSchema_v1";
    /**
     * Required descriptor at the zip root; getPluginStream throws if it is absent.
     */
    public static final String PLUGIN_DESCRIPTOR_FILE = "plugin.xml";
    /**
     * Required at the zip root for every load that is not NO_CHANGE, because getPluginInfoDocument
     * throws when it is missing.
     */
    public static final String PLUGIN_INFO_XML = "info.xml";
    /**
     * Child element of the info.xml root whose text becomes the plug-in's release version.
     */
    public static final String PLUGIN_INFO_RELEASE_VERSION = "release-version";
    /**
     * Not referenced by the code shown here; signature handling is delegated to
     * PluginSignatureValidator.
     */
    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    /**
     * Read only on the API_CHANGE path; an upgrade without this entry fails with a
     * RuntimeException.
     */
    public static final String PLUGIN_UPGRADE_FILE = "upgrade.xml";
    /**
     * Digest used for the file hash that decides NO_CHANGE versus IMPL_CHANGE and that is written
     * next to the installed archive.
     */
    public static final String DIGEST_ALG = "SHA-256";


    /**
     * Persists connector plug-ins; lookups by id and version and the create/update calls all go
     * through it.
     */
    private final ConnectorPluginCloudDao dao;
    /**
     * Used only during an upgrade, to find integrations still bound to an older version of the
     * same plug-in id.
     */
    private final IntegrationCloudDao integrationDao;
    /**
     * Destination directory for installed archives and their hash files, and the place getLoadType
     * looks for a previously installed archive.
     */
    private final File pluginDir;
    /**
     * Staged upload being processed; it is hashed, opened as a zip, copied into pluginDir and
     * finally deleted.
     */
    private final File pluginFile;

    /**
     * No argument is checked here; a null DAO or file fails only when loadPlugin first uses it.
     */
    public PluginLoader(ConnectorPluginCloudDao dao, IntegrationCloudDao integrationDao, 
            File pluginDir, File pluginFile) {
        this.dao = dao;
        this.integrationDao = integrationDao;
        this.pluginDir = pluginDir;
        this.pluginFile = pluginFile;
    }
    
    /**
     * Returns the lowercase-or-uppercase hex form that DigestUtil produces for the SHA-256 of the
     * whole staged file, so any byte change in the archive yields a different hash and prevents
     * NO_CHANGE.
     */
    protected String getPluginHash() throws IOException {
        String result = null;
        
        try {
            result = DigestUtil.getHexDigest(pluginFile, DIGEST_ALG);
        }
        catch (NoSuchAlgorithmException e) {
            // SHA-256 is a standard JCA algorithm, so this is turned into an unchecked exception
            // rather than declared.
            throw new RuntimeException("Algorithm " + DIGEST_ALG + " not found", e);
        }
        
        return result;
    }

    /**
     * Validate the plug-in's signature if it is signed
     * @param pluginZip
     * @throws IOException
     * @throws GeneralSecurityException 
     */
    protected void assertSigned(ZipFile pluginZip) throws IOException, GeneralSecurityException {
        // An unsigned archive passes silently; only a signed one is verified, and a failed
        // verification propagates as an exception that aborts loadPlugin before anything is
        // written.
        PluginSignatureValidator validator = new PluginSignatureValidator(pluginZip);
        if (validator.isSigned()) {
            validator.validateSignature();
        }
    }
    
    /**
     * This method is no-op by default. Sub-classes can override to provide
     * custom behavior to validate the plug-in file is in a valid location. 
     * @throws IOException 
     */
    protected void assertValidFileLocation() throws IOException {}  

    /**
     * The caller owns the returned stream; it stays valid only while the ZipFile is open, which is
     * why loadPlugin and getLoadType read it inside their try blocks.
     */
    protected InputStream getPluginStream(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(PLUGIN_DESCRIPTOR_FILE);
        // Only the root entry name is looked up, so a plugin.xml nested in a subfolder is treated
        // as missing.
        if (entry == null) {
            throw new RuntimeException("The file " + PLUGIN_DESCRIPTOR_FILE +
                    " was not found within the root directory of the zip file.");
        }
        
        InputStream stream = zip.getInputStream(entry);
        return stream;
    }
    
    /**
     * Parses info.xml into a DOM and closes the entry stream in a finally block, so the stream is
     * released even when parsing fails.
     */
    protected Document getPluginInfoDocument(ZipFile zip) throws ParserConfigurationException, SAXException, IOException {
        Document doc = null;
        
        // A missing info.xml is an error rather than a null result, so the null checks that follow
        // never see a null entry.
        ZipEntry entry = zip.getEntry(PLUGIN_INFO_XML);
        if (entry == null) {
            throw new RuntimeException("The file " + PLUGIN_INFO_XML +
                    " was not found within the root directory of the zip file.");
        }
       
        if (entry != null) { 
            InputStream stream = zip.getInputStream(entry);
            try {
                doc = DOMUtils.loadDocument(stream);
            }
            finally {
                stream.close();
            }
        }
        
        return doc;
    }
    
    /**
     * Null-tolerant: a null document, no root element, or no release-version child all end with a
     * null release version rather than an exception.
     */
    protected String getReleaseVersion(Document pluginInfoDoc) {
        String releaseVersion = null;
        
        if (pluginInfoDoc != null) {
            Element pluginElement = pluginInfoDoc.getDocumentElement();
            if (pluginElement != null) {
                // Only the first release-version child of the root is read; later duplicates are
                // ignored.
                releaseVersion = DOMUtils.getFirstChildText(pluginElement, PLUGIN_INFO_RELEASE_VERSION);
            }
        }
        
        return releaseVersion;
    }
    
    /**
     * Read the plug-in meta-data from the plugin.xml file.
     * @param xmlStream the InputStream providing access to a valid plugin.xml
     *                  file.
     * @return the parsed plug-in meta-data
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    protected AutomationPlugin readPlugin(InputStream xmlStream) throws IOException, ParserConfigurationException, SAXException {
        // Delegates parsing of plugin.xml to the server XML parser; the returned plug-in carries
        // the id, version, commands and typed extensions that the rest of this class casts and
        // reads.
        AutomationPlugin result = null;
        
        URServerPluginXmlParser parser = new URServerPluginXmlParser();
        result = parser.parse(xmlStream);
        
        return result;
    }
    
    /**
     * Copies identity and descriptive fields from the parsed descriptor and records the archive
     * hash, which is what getLoadType later compares to detect NO_CHANGE.
     */
    protected void setPluginMetadata(Plugin plugin, AutomationPlugin rawPlugin, String hash) {
        plugin.setPluginId(rawPlugin.getId());
        plugin.setName(rawPlugin.getName());
        plugin.setDescription(rawPlugin.getDescription());
        plugin.setPluginHash(hash);
        plugin.setTag(rawPlugin.getTag());
    }
    
    /**
     * Read and validate the DOM document for the upgrade.xml.
     * @param zip the plug-in zip file
     * @return the DOM Document for upgrade.xml
     * @throws XPathExpressionException 
     * @throws DOMException 
     * @throws IOException
     * @throws SchemaValidationException 
     * @throws RuntimeException if upgrade.xml is not present
     */
    protected Document getUpgradeDocument(ZipFile zip) throws XPathExpressionException, DOMException, IOException, SchemaValidationException {
        // The upgrade file is required only by this method; it is validated against its schema and
        // transformed by PluginUpgradeValidator before being returned as a DOM.
        Document result = null;
        
        ZipEntry entry = zip.getEntry(PLUGIN_UPGRADE_FILE);
        if (entry == null) {
            throw new RuntimeException("The file " +PLUGIN_UPGRADE_FILE
                    + " was not found within the root directory of the zip file");
        }
       
        // The entry stream is left open here and is released only when the ZipFile is closed in
        // loadPlugin's finally block.
        InputStream stream = zip.getInputStream(entry);
        PluginUpgradeValidator validator = new PluginUpgradeValidator();
        result = validator.validateAndTransform(stream);
        
        return result;
    }
   
    /**
     * Unmarshalls the validated upgrade DOM into a PluginUpgrade by running the marshall engine on
     * the root element and taking the object left in the context.
     */
    protected PluginUpgrade readUpgradeData(Document document) throws IOException, XPathExpressionException, SchemaValidationException {
        PluginUpgrade result = null;
        
        MarshallingContext context = new MarshallingContext();
        Element rootElement = document.getDocumentElement();
        PluginUpgradeMarshallEngine.getInstance().unmarshall(rootElement, context);
        // The context holds the unmarshalled root object; the cast assumes the engine produced a
        // PluginUpgrade for this document.
        result = (PluginUpgrade)context.get();
        
        return result;
    }
    
    /**
     * Validate plug-in upgrade data
     * @param rawPlugin the raw plug-in being uploaded
     * @param latestPlugin the latest version of the plug-in within Torrotix 
     * @param upgradeData the upgrade.xml data
     * @throws SchemaValidationException 
     * @throws RuntimeException if validation fails
     */
    protected void verifyValidUpgrade(AutomationPlugin rawPlugin, Plugin latestPlugin, PluginUpgrade upgradeData) throws SchemaValidationException {
        // Collects the step names declared by the new plugin.xml so that renames in upgrade.xml
        // can be checked against them.
        Collection<Command> commands = rawPlugin.getCommands();
        Set<String> commandNames = new HashSet<String>();
        for (Command command : commands) {
            commandNames.add(command.getName());
        }
        
        // Only the migrations between the persisted latest version and the uploaded version are
        // examined, so renames for other version ranges are not checked.
        long oldVersion = latestPlugin.getPluginVersion();
        long newVersion = rawPlugin.getVersion();
        // For example, a persisted latest version of 3 and an uploaded version of 5 select the
        // migrations that getMigrationsForVersions returns for the range from 3 to 5.
        List<PluginVersionMigration> migrations = upgradeData.getMigrationsForVersions(oldVersion, newVersion);
        
        for (PluginVersionMigration migration : migrations) {
            for (CommandUpgrade commandUpgrade : migration.getCommandUpgradeList()) {
                String oldName = commandUpgrade.getOldName();
                String newName = commandUpgrade.getName();
                
                // A command upgrade with no old name, or with an old name equal to its new name,
                // is not a rename and is skipped.
                if (oldName != null && !newName.equals(oldName)) {
                    // A rename whose old name is still declared in the new plugin.xml would leave
                    // two steps claiming the same identity. For example, renaming Deploy to
                    // Publish while plugin.xml still lists Deploy throws here.
                    if (commandNames.contains(oldName)) {
                        throw new RuntimeException("Plug-in upgrade is attempting an"
                                + " invalid step name change on step name "
                                + oldName + ". Please correct your plugin.xml"
                                + " or upgrade.xml and try again.");
                    }
                }
            }
        }
    }
    
    /**
     * Maps a plugin.xml widget type name to a PropDefType, ignoring case, so TEXTBOX and textBox
     * both give TEXT.
     */
    protected PropDef.PropDefType convertPropType(String typeString) {
        PropDef.PropDefType result = null;
        
        // Any name not matched by one of the branches below leaves the result null, and callers
        // pass that null straight on to the prop sheet.
        if (typeString.equalsIgnoreCase("textBox")) {
            result = PropDef.PropDefType.TEXT;
        }
        else if (typeString.equalsIgnoreCase("textAreaBox")) {
            result = PropDef.PropDefType.TEXTAREA;
        }
        else if (typeString.equalsIgnoreCase("selectBox")) {
            result = PropDef.PropDefType.SELECT;
        }
        else if (typeString.equalsIgnoreCase("httpSelectBox")) {
            result = PropDef.PropDefType.HTTP_SELECT;
        }
        else if (typeString.equalsIgnoreCase("scriptedSelectBox")) {
            result = PropDef.PropDefType.SCRIPTED_SELECT;
        }
        else if (typeString.equalsIgnoreCase("checkBox")) {
            result = PropDef.PropDefType.CHECKBOX;
        }
        else if (typeString.equalsIgnoreCase("secureBox")) {
            result = PropDef.PropDefType.SECURE;
        }
        else if (typeString.equalsIgnoreCase("checkedMultiSelectBox")) {
            result = PropDef.PropDefType.CHECKED_MULTI_SELECT;
        }
        else if (typeString.equalsIgnoreCase("httpMultiSelectBox")) {
            result = PropDef.PropDefType.HTTP_MULTI_SELECT;
        }
        else if (typeString.equalsIgnoreCase("httpCheckedMultiSelectBox")) {
            result = PropDef.PropDefType.HTTP_CHECKED_MULTI_SELECT;
        }
        else if (typeString.equalsIgnoreCase("scriptedCheckedMultiSelectBox")) {
            result = PropDef.PropDefType.SCRIPTED_CHECKED_MULTI_SELECT;
        }
        else if (typeString.equalsIgnoreCase("scriptedMultiSelectBox")) {
            result = PropDef.PropDefType.SCRIPTED_MULTI_SELECT;
        }
        else if (typeString.equalsIgnoreCase("button")) {
            result = PropDef.PropDefType.BUTTON;
        }
        else if (typeString.equalsIgnoreCase("paragraph")) {
            result = PropDef.PropDefType.PARAGRAPH;
        }
        
        return result;
    }
    
    /**
     * Decides the load type from the persisted plug-in with the same id and version, or failing
     * that the latest persisted version, and, for a hash mismatch, from the API of the previously
     * installed archive.
     */
    private LoadType getLoadType(AutomationPlugin rawPlugin, String hash) throws IOException, SAXException, ParserConfigurationException {
        String pluginId = rawPlugin.getId();
        Long pluginVersion = rawPlugin.getVersion();
        
        // An exact id-and-version match takes priority; versions are compared only when no such
        // match exists.
        Plugin existingVersionMatch = getPlugin(pluginId, pluginVersion);
        
        LoadType result;
        if (existingVersionMatch == null) {
            // no plug-in with this version exists; load it as new or apply it as an upgrade
            Plugin oldVersion = getLatestPluginVersion(pluginId);
                
            if (oldVersion == null) {
                result = LoadType.NEW;
            }
            else {
                // Loading an equal or lower version than the latest persisted one is refused. For
                // example, if version 4 is persisted, uploading 3 throws, while uploading 5
                // becomes API_CHANGE.
                if (oldVersion.getPluginVersion() >= pluginVersion) {
                    throw new RuntimeException("Illegal attempt to load an old version of " + pluginId 
                            + " (Current loaded version is " 
                            + oldVersion.getPluginVersion() +")");
                }
                else {
                    result = LoadType.API_CHANGE;
                }
            }
        }
        else {
            // Compares the stored hash with the SHA-256 of the staged file; equal strings mean a
            // byte-identical archive.
            if (existingVersionMatch.getPluginHash().equals(hash)) {
                // if the plug-in binary is actually unchanged, don't reload
                result = LoadType.NO_CHANGE;
            }
            else {
                // the hash value has changed and there is an existing plug-in with same id/version
                String pluginFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
                // The previously installed archive is looked up under the same id-and-version file
                // name that loadPlugin uses when copying.
                File pluginFile = new File(pluginDir, pluginFileName);
                
                // check for files saved under the old ".anthill3." naming
                if (!pluginFile.exists() && pluginId.contains(".air.")) {
                    // Only the first-named file is tried in pluginDir before falling back to this
                    // substituted name.
                    String oldPluginFileName = pluginFileName.replace(".air.", ".anthill3.");
                    pluginFile = new File(pluginDir, oldPluginFileName);
                }

                // Without an old archive on disk the two APIs cannot be compared, so the load is
                // treated as an implementation change and the file is copied again.
                if (!pluginFile.exists()) {
                    // there is a database entry but this file is missing on disk for some reason,
                    // let's overwrite it again
                    result = LoadType.IMPL_CHANGE;
                }
                else {
                    // Opens the previously installed archive only to read its plugin.xml; the zip
                    // is closed in the finally block whichever way the comparison ends.
                    ZipFile pluginZip = new ZipFile(pluginFile);
                    try {
                        InputStream xmlStream = getPluginStream(pluginZip);
                        // Parses the old descriptor so that its API can be compared with the
                        // uploaded one.
                        AutomationPlugin oldRawPlugin = readPlugin(xmlStream);
                        
                        // this is not a no change, but is the API changed?
                        if (!oldRawPlugin.apiEquals(rawPlugin)) {
                            // we would end up with an identical key and this is indicative of an error
                            // where features were added to the plugin without a change to the version
                            // number
                            throw new RuntimeException("An API change was detected without a corresponding"
                                    + " version change while loading a plug-in.");
                        }
                        else {
                            // The API is equal and only the archive bytes differ, so the existing
                            // record is kept and its metadata is refreshed.
                            result = LoadType.IMPL_CHANGE;
                        }
                    }
                    finally {
                        IO.close(pluginZip);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Performs the API_CHANGE path: it validates upgrade.xml against the new descriptor, persists
     * a new plug-in version, and repoints every integration that uses an older version of the same
     * plug-in id.
     */
    private Plugin upgradePlugin(ZipFile pluginZip, 
            AutomationPlugin rawPlugin, String hash) throws XPathExpressionException, IOException, SchemaValidationException {
        // A missing or schema-invalid upgrade.xml throws here, before any new plug-in is
        // persisted.
        Document upgradeDocument = getUpgradeDocument(pluginZip);
        PluginUpgrade upgradeData = readUpgradeData(upgradeDocument);
        // Guaranteed non-null on this path because getLoadType returns API_CHANGE only when a
        // latest version exists.
        Plugin latestPlugin = getLatestPluginVersion(rawPlugin.getId());
        
        // Runs before createNewPlugin so that an invalid rename aborts the load without creating a
        // plug-in record.
        verifyValidUpgrade(rawPlugin, latestPlugin, upgradeData);

        Plugin newPlugin = createNewPlugin(rawPlugin, hash);
        // createNewPlugin has already created the record, so this update saves the instance the
        // DAO returned and keeps that returned instance.
        newPlugin = dao.update((ConnectorPlugin) newPlugin);
        
        // Scans every integration; one is repointed only if it has the same plug-in id but a
        // different persisted plug-in record, so an integration already on the new version is left
        // alone.
        for (Integration integration : integrationDao.getAll()) {
            Plugin integrationPlugin = integration.getPlugin();
            if (newPlugin.getPluginId().equals(integrationPlugin.getPluginId())) {
                // Compares persisted record ids rather than versions; any other record with this
                // plug-in id, including an older version, is replaced by the new one.
                if (!newPlugin.getId().equals(integrationPlugin.getId())) {
                    log.info("Updating integration '" + integration.getName() + "' to use plug-in v" + newPlugin.getPluginVersion());
                    integration.setPlugin((ConnectorPlugin) newPlugin);
                    integration = integrationDao.update(integration);
                }
            }
        }
        
        return newPlugin;
    }
    
    /**
     * Builds a connector plug-in from the descriptor, creates one command and one UI definition
     * per declared command, and persists the result with dao.create.
     */
    private Plugin createNewPlugin(AutomationPlugin rawPlugin, String hash) throws IOException, XPathExpressionException, SchemaValidationException {
        Plugin plugin = createPlugin(rawPlugin);
        setPluginMetadata(plugin, rawPlugin, hash);
        // Commands are added in the order the descriptor lists them.
        for (Command rawCommand : rawPlugin.getCommands()) {
            // Each command's extension must be a URCommandExtension; its displayed flag controls
            // whether the command is shown.
            URCommandExtension commandExtension = (URCommandExtension) rawCommand.getExtension();
            com.ibm.cloud.torrotix.sync.plugin.Command command = createNewCommand(plugin, rawCommand, commandExtension.isDisplayed());
            plugin.addCommand(command);
            // The UI definition is built from the same raw command, so its prop defs line up by
            // name with the ones createNewCommand created.
            addOrUpdateUICommandDefinition(command, rawCommand);
        }
        // The object returned by the DAO replaces the local instance and is the one callers keep
        // using.
        plugin = dao.create((ConnectorPlugin) plugin);
        
        return plugin;
    }
    
    
    /**
     * Replaces the command's UI definition with a new one. Groups are added first with order 0,
     * then each property becomes a field with order 1, 2, 3 and so on in declaration order, and
     * each group takes the order of its first child.
     */
    private void addOrUpdateUICommandDefinition(com.ibm.cloud.torrotix.sync.plugin.Command command, Command rawCommand) {
        // Running position shared by all properties. For example, with props a (in group G) and b,
        // a gets 1, G becomes 1, and b gets 2.
        int index = 1;
        UICommandDefinition uiCmdDef = new UICommandDefinition(command);
        command.setUICommandDefinition(uiCmdDef);
        PropSheetDef propSheetDef = uiCmdDef.getPropSheetDef();
        // Starts out as the sheet's current prop defs; each one matched by a property is taken
        // out, and the rest are removed from the sheet.
        List<PropDef> propDefsToDelete = propSheetDef.getPropDefList();
        List<UIFieldDefinition> fieldList = new ArrayList<UIFieldDefinition>();
        List<UIFieldDefinition>  groupFieldList = new ArrayList<UIFieldDefinition>();
        URCommandExtension commandExtension = (URCommandExtension) rawCommand.getExtension();
        // Groups are created before any field so that the property loop can find a parent by name
        // in groupFieldList.
        for (URPluginCommandGroupProperty propUIGroup : commandExtension.getGroupProperties()) {
            UIFieldDefinition uiFieldDef = new UIFieldDefinition(uiCmdDef);

            uiFieldDef.setName(propUIGroup.getName());
            uiFieldDef.setDescription(propUIGroup.getDescription());
            uiFieldDef.setType(UIFieldDefinition.UIFieldType.GROUP.toString());
            uiFieldDef.setWidget(propUIGroup.getType().toString());
            uiFieldDef.setTitle(propUIGroup.getTitle());
            if (propUIGroup.getPrerequisites() != null) {
                uiFieldDef.setPrerequisites(propUIGroup.getPrerequisites());
            }
            if (propUIGroup.getUnless() != null) {
                uiFieldDef.setUnless(propUIGroup.getUnless());
            }
            
            // Zero marks a group that has no child yet; the first child to join it sets its real
            // position.
            uiFieldDef.setOrder(0);
            groupFieldList.add(uiFieldDef);
            uiCmdDef.addUIFieldDefinition(uiFieldDef);
            
        }
        // Every property must carry a URPluginCommandPropertyExtension, because the cast that
        // follows has no type check.
        List<PluginCommandProperty> props = rawCommand.getPluginProps();
        for (PluginCommandProperty prop : props) {
            URPluginCommandPropertyExtension urProp = 
                (URPluginCommandPropertyExtension) prop.getExtension();
            UIFieldDefinition uiFieldDef = new UIFieldDefinition(uiCmdDef);

            uiFieldDef.setType(UIFieldDefinition.UIFieldType.FIELD.toString());
            // Order follows the declaration order of properties in plugin.xml.
            uiFieldDef.setOrder(index);
            uiFieldDef.setName(prop.getName());
            uiFieldDef.setDescription(urProp.getDescription());
            // A prop def that already has this name is reused and updated in place; otherwise one
            // is created with the converted widget type.
            PropDef propDef = propSheetDef.getPropDef(prop.getName());
            if (propDef == null) {
                // An unknown widget name converts to null, and that null is passed on to
                // createPropDef.
                PropDef.PropDefType propType = convertPropType(urProp.getType().toString());
                propDef = propSheetDef.createPropDef(propType, prop.getName());
            }
            if (urProp.getPrerequisites() != null) {
                uiFieldDef.setPrerequisites(urProp.getPrerequisites());
            }
            if (urProp.getUnless() != null) {
                uiFieldDef.setUnless(urProp.getUnless());
            }
            if (urProp.getOptions() != null) {
                uiFieldDef.setOptions(urProp.getOptions());
            }

            // These attributes are overwritten on every load, so the sheet always reflects the
            // latest descriptor even when the prop def was reused.
            propDef.setDescription(urProp.getDescription());
            propDef.setDefaultValue(urProp.getDefaultValue());
            propDef.setLabel(urProp.getLabel());
            propDef.setHidden(urProp.isHidden());
            propDef.setRequired(prop.isRequired());

            // always remove allowed values to handle increase/decrease in list
            propDef.removeAllAllowedValues();
            // Allowed values are copied for any widget type here, unlike createPropDef, which
            // copies them only for select types.
            if (prop.getAllowedValues() != null) {
                for (SelectValue value : prop.getAllowedValues()) {
                    propDef.addAllowedValue(value.getValue(), value.getLabel());
                }
            }

            // Marks this prop def as still in use so that it is not removed with the leftovers.
            propDefsToDelete.remove(propDef);
            
            // HTTP-based and scripted types need their extra lookup info attached. Only one of the
            // two branches applies, and other types get neither.
            if (propDef.getType().isHttpBased()) {
                HttpPropInfo propInfo = new HttpPropInfo(propDef, urProp.getHttpPropInfo());
                try {
                    // The info object is written into a private field by reflection. A failure is
                    // only logged, so the property stays without its lookup info and the load
                    // continues.
                    Field field = propDef.getClass().getDeclaredField("httpPropInfo");
                    field.setAccessible(true);
                    field.set(propDef, propInfo);
                }
                catch (Exception e) {
                    log.error("Error setting scripted property info on plug-in property", e);
                }
            }
            else if (propDef.getType().isScriptedBased()) {
                ScriptedPropInfo propInfo = new ScriptedPropInfo(propDef, urProp.getScriptedPropInfo());
                try {
                    Field field = propDef.getClass().getDeclaredField("scriptedPropInfo");
                    field.setAccessible(true);
                    field.set(propDef, propInfo);
                }
                catch (Exception e) {
                    log.error("Error setting scripted property info on plug-in property", e);
                }
            }
            
            // The field links to the prop def that holds its label, default value and allowed
            // values.
            uiFieldDef.setPropDef(propDef);
            // Is this property for a group?  
            if (urProp.getParent() != null) {
                // Matches the parent by exact group name. A parent name that matches no group
                // leaves the field attached to the command as a top-level entry, but it does not
                // go into fieldList.
                for (UIFieldDefinition parent : groupFieldList) {
                    if (parent.getName().equals(urProp.getParent())) {
                        parent.addChild(uiFieldDef);
                        // Only the first child sets the group's order, so a group sits at the
                        // position of its first member.
                        if (parent.getOrder().intValue() == 0) {
                            parent.setOrder(index);
                        }
                        uiFieldDef.setParent(parent);
                        // A grouped field hangs off its parent group instead of directly off the
                        // command definition.
                        uiFieldDef.setUiCommandDefinition(null);
                    }
                }                
            }
            else {
                // fieldList is only collected here and is not read later in this method.
                fieldList.add(uiFieldDef);                
            }
            // Every field is registered with the command definition, grouped or not.
            uiCmdDef.addUIFieldDefinition(uiFieldDef);
            index++;
            // Drops from the sheet the prop defs that remain in the to-delete list.
            for (PropDef propDefToDelete : propDefsToDelete) {
                propSheetDef.removePropDef(propDefToDelete);
            }
        }
    }
    
    /**
     * Entry point. It hashes and opens the staged zip, validates it, decides the load type,
     * installs the archive file, persists according to the type, and always closes the zip and
     * deletes the staged file, even when an exception ends the load.
     */
    public Plugin loadPlugin() throws Exception {
        // The hash is taken from the staged file before it is copied, and it is the value stored
        // both in the DAO and in the hash file.
        String hash = getPluginHash();
        Plugin result;
        // Opened outside the try block, so if the archive cannot be opened the finally block does
        // not run and the staged file is not deleted.
        ZipFile pluginZip = new ZipFile(pluginFile);
        
        try {
            // The signature check and the type check both run before any comparison with persisted
            // plug-ins or any file copy, so a rejected archive leaves no trace in pluginDir.
            assertSigned(pluginZip);
            InputStream xmlStream = getPluginStream(pluginZip);
            AutomationPlugin rawPlugin = readPlugin(xmlStream);
            // Rejects any plug-in whose extension type is not Connector, which is why createPlugin
            // never returns null on this path.
            checkPluginType(rawPlugin);
            
            // Can throw for a downgrade or for an API change without a version bump; the zip is
            // still closed and the staged file still deleted by the finally block.
            LoadType loadType = getLoadType(rawPlugin, hash);
            // The default hook does nothing; a subclass can reject the plug-in here, after the
            // load type is known but before any file is written.
            enforceRequiredServerVersion(rawPlugin);
            
            
            String pluginId = rawPlugin.getId();
            long pluginVersion = rawPlugin.getVersion();
            
            // Null for NEW and API_CHANGE. It is used only by the NO_CHANGE and IMPL_CHANGE
            // branches, where getLoadType has confirmed that it exists.
            Plugin existingPlugin = getPlugin(pluginId, pluginVersion);
            String targetFileName = Plugin.getPluginFileName(pluginId, pluginVersion);
            String loadedHashName = Plugin.getPluginHashName(pluginId, pluginVersion);
            File targetFile = new File(pluginDir, targetFileName);
            // An unchanged plug-in whose installed copy is missing locally is still copied, so a
            // node with an empty plug-in directory is repopulated.
            boolean isLoadedOnFileSystem = targetFile.exists();
            
            if (loadType.equals(LoadType.NO_CHANGE) && !isLoadedOnFileSystem) {
                log.info("Staged plugin is not found on local file system, loading plugin now");
            }
            
            // The file copy and hash write happen before any DAO change, so a failed copy aborts
            // the load without touching persisted data.
            if (!loadType.equals(LoadType.NO_CHANGE) || !isLoadedOnFileSystem) {
                try {
                    FileUtils.copyFile(pluginFile, targetFile);
                    File finalStepTypeHash = new File(pluginDir, loadedHashName);
                    // Writes the archive's hex hash beside it under the id-and-version hash name.
                    IO.writeTextFile(finalStepTypeHash, hash);
                    
                }
                catch (IOException e) {
                    throw new RuntimeException("Failed to copy staged plug-in file (" + pluginFile
                        + ") to its final location (" + targetFile + ")", e);
                }
            }
            
            // NO_CHANGE returns the persisted record untouched; the other three types write to the
            // DAO as described in each case.
            switch (loadType) {
                case NO_CHANGE:
                    log.debug("Newly loaded plug-in " + pluginId + 
                            " was identical to the existing plug-in. No action needed.");
                    result = existingPlugin;
                    break;
                    
                case NEW:
                    log.debug("Loading new plug-in " + pluginId);
                    result = createNewPlugin(rawPlugin, hash);
                    break;
                    
                case API_CHANGE:
                    log.debug("Performing upgrade and automated migration of plug-in " + pluginId);
                    result = upgradePlugin(pluginZip, rawPlugin, hash);
                    break;
                    
                case IMPL_CHANGE:
                    log.debug("Updating plug-in contents and metadata for an implementation change to "
                        + pluginId + ".");
                    // Reuses the persisted record with the same id and version; only its metadata
                    // and hash change, and its commands are not rebuilt.
                    setPluginMetadata(existingPlugin, rawPlugin, hash);
                    result = dao.update((ConnectorPlugin) existingPlugin);
                    break;
                    
                default:
                    throw new RuntimeException("Invalid load type: " + loadType);
            }
            
            // Every path except NO_CHANGE reads info.xml, so an archive without it fails at this
            // point, after its plug-in record has already been written.
            if (!LoadType.NO_CHANGE.equals(loadType)) {
                Document pluginInfoDoc = getPluginInfoDocument(pluginZip);
                String releaseVersion = getReleaseVersion(pluginInfoDoc);
                result.setReleaseVersion(releaseVersion);
                // A second save, so that the release version is stored on the record returned by
                // the branch above.
                result = dao.update((ConnectorPlugin) result);
            }
        }
        finally {
            // ensure our zip resource is closed
            IO.close(pluginZip);
            
            // we've consumed the uploaded file and may now delete it
            if (!FileUtils.deleteFile(pluginFile)) {
                log.error("Failed to delete staged plug-in file " + pluginFile);
            }
        }
        return result;
    }

    /**
     * Subclass hook; this default accepts every plug-in.
     */
    protected void enforceRequiredServerVersion(AutomationPlugin rawPlugin) {
        // no-op
    }

    /**
     * Returns whatever the DAO finds for the exact id and version; getLoadType and loadPlugin
     * treat null as "not persisted".
     */
    public Plugin getPlugin(String pluginId, Long pluginVersion) {
        return dao.getPlugin(pluginId, pluginVersion);
    }
    
    /**
     * Used both to detect a NEW plug-in (null) and as the baseline version for the downgrade check
     * and upgrade validation.
     */
    public Plugin getLatestPluginVersion(String pluginId) {
        return dao.getLatestPluginVersion(pluginId);
    }

    /**
     * Returns a fresh unsaved ConnectorPlugin for a Connector-type descriptor and null for any
     * other type.
     */
    public Plugin createPlugin(AutomationPlugin rawPlugin) {
        Plugin plugin = null;
        PluginExtension extension = (PluginExtension) rawPlugin.getExtension();
        
        // The extension cast assumes the parser attached a PluginExtension to the descriptor.
        if (extension.getType() == PluginType.Connector) {
            plugin = new ConnectorPlugin(rawPlugin.getId(), rawPlugin.getVersion());
        }
        
        return plugin;
    }
    
    /**
     * Throws unless the descriptor's extension type is Connector.
     */
    public void checkPluginType(AutomationPlugin rawPlugin) {
        if (!((PluginExtension) rawPlugin.getExtension()).getType().equals(PluginType.Connector)) {
            throw new RuntimeException("Type of plug-in " + ((PluginExtension) rawPlugin.getExtension()).getType().toString() + " not expected ");
        }
    }
    
    /**
     * Builds one command with a prop def per declared property, in declaration order, and attaches
     * the command to the given plug-in.
     */
    public com.ibm.cloud.torrotix.sync.plugin.Command createNewCommand(Plugin plugin, 
            Command newCommand, boolean displayed) {
        if (log.isTraceEnabled()) {
            log.trace("Creating Command '" + newCommand.getName() + "'.");
        }
        
        com.ibm.cloud.torrotix.sync.plugin.Command command = new com.ibm.cloud.torrotix.sync.plugin.Command(plugin);
        // The command is attached here, and createNewPlugin also passes it to plugin.addCommand.
        plugin.addCommand(command);
        command.setDescription(newCommand.getDescription());
        command.setName(newCommand.getName());
        command.setDisplayed(displayed);
        
        // Prop defs are added to this command's own sheet, which addOrUpdateUICommandDefinition
        // later looks up by property name.
        PropSheetDef propGrp = command.getPropSheetDef();

        for (PluginCommandProperty commandProp : newCommand.getPluginProps()) {
            createPropDef(propGrp, commandProp);
        }
        
        return command;
    }
    
    /**
     * Creates a prop def on the given sheet, copies the widget type, default value, label,
     * required and hidden flags and description, and adds allowed values only for select types.
     */
    private PropDef createPropDef(PropSheetDef propGroup, PluginCommandProperty newProperty) {
        if (log.isTraceEnabled()) {
            log.trace("Creating Property '" + newProperty.getName() + "'.");
        }
        PropDef result = new PropDef(propGroup, newProperty.getName());
        URPluginCommandPropertyExtension extension = (URPluginCommandPropertyExtension) newProperty.getExtension();

        // The prop def is registered on the sheet before its attributes are set.
        propGroup.addPropDef(result);

        // An unrecognised widget name yields a null type.
        PropDef.PropDefType convertedType = convertPropType(extension.getType().toString());
        result.setType(convertedType);
        result.setDefaultValue(extension.getDefaultValue());
        result.setLabel(extension.getLabel());
        result.setRequired(newProperty.isRequired());
        result.setHidden(extension.isHidden());

        result.setDescription(extension.getDescription());

        // Allowed values are copied only for SELECT and MULTI_SELECT here; other widget types
        // receive theirs later in addOrUpdateUICommandDefinition.
        if (convertedType == PropDef.PropDefType.SELECT || convertedType == PropDef.PropDefType.MULTI_SELECT) {
            if (newProperty.getAllowedValues() != null) {
                for (SelectValue newVal : newProperty.getAllowedValues()) {
                    result.addAllowedValue(newVal.getValue(), newVal.getLabel());
                }
            }
        }

        return result;
    }

}
