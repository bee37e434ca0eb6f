/*
 * Parses a server plugin's XML descriptor with SAX, adding handling for property groups, step
 * command types, the plugin type, and HTTP- or script-backed property option sources on top of the
 * base content handler. startElement and endElement send those elements to start and end handlers
 * and push or pop tagNameStack. Every other element goes to the superclass. Start handlers check
 * attributes and keep their values in instance fields. The matching end handlers read those
 * fields, build extension objects, attach them to the current command or property, and reset the
 * fields. When the plugin closes, the collected commands are added to it, and at least one of them
 * must be displayed.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginType;
import com.torrotix.air.plugin.server.ext.PropertyGroupPropertyUIType;
import com.torrotix.air.plugin.server.ur.ext.URCommandExtension;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandGroupProperty;
import com.torrotix.air.plugin.server.ur.ext.URPluginCommandPropertyExtension;
import com.torrotix.air.plugin.server.ur.ext.URPropertyGroupUIPropertyType;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;

import java.security.GeneralSecurityException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class URServerPluginXMLContentHandler extends ServerPluginXMLContentHandler {

    public static final String PROPERTY_GROUP_ELEMENT = "property-group";

    public static final String TYPE_ELEMENT = "type";

    public static final String SPECIAL_TYPE = "specialType";

    public static final String PLUGIN_TYPE_ELEMENT = "plugin-type";

    public static final String SUB_TAG_ELEMENT = "sub-tag";

    public static final String HTTP_PROP_INFO_ELEMENT = "http-prop-info";

    public static final String SCRIPTED_PROP_INFO_ELEMENT = "scripted-prop-info";

    public static final String PROPERTY_GROUP_UI_ELEMENT = "property-group-ui";

    public static final String DEPENDS_ATTRIBUTE = "depends";

    public static final String UNLESS_ATTRIBUTE = "unless";

    public static final String OPTIONS_ATTRIBUTE = "options";

    public static final String TITLE_ATTRIBUTE = "title";

    public static final String PARENT_ATTRIBUTE = "parent";

    public static final String BASE_PATH_ATTRIBUTE = "basePath";

    public static final String VALUE_PATH_ATTRIBUTE = "valuePath";

    public static final String LABEL_PATH_ATTRIBUTE = "labelPath";

    public static final String USERNAME_ATTRIBUTE = "username";

    public static final String PASSWORD_ATTRIBUTE = "password";

    public static final String URL_ATTRIBUTE = "url";

    public static final String FORMAT_ATTRIBUTE = "dataFormat";

    public static final String DATA_SOURCE_TYPE_ATTRIBUTE = "dataSourceType";

    public static final String AUTHENTICATION_TYPE_ATTRIBUTE = "authType";

    public static final String SOURCE_ATTRIBUTE = "source";

    public static final String ARGUMENTS_ATTRIBUTE = "arguments";

    public static final String DISPLAYED_ATTRIBUTE = "displayed";

    public static final String EXTENDS_ATTRIBUTE = "extends";

    public static final String SUBSCRIBE_ATTRIBUTE = "subscribes";

    public static final String INTEGRATION = "Integration";

    /**
     * Group built from a property-group's attributes at its start and added to the current
     * command's extension at its end; null outside a group.
     */
    URPluginCommandGroupProperty commandPropertyGroup = null;

    boolean groupHasProp = false;

    /**
     * Set when a type element inside a step-type closes, so handleTypeStart can reject a second
     * type in the same step-type; cleared at step-type end.
     */
    boolean hasType = false;

    /**
     * displayed, types and topics come from step-type attributes. They are reset at each step-type
     * start and copied into the command extension at its end.
     */
    boolean displayed = false;

    String types = null;

    String topics = null;

    String subTag = null;

    boolean hasSubTag = false;

    /**
     * Parsed from plugin-type text; handleHeaderEnd chooses the plugin extension from it, so it
     * must be set before the header closes.
     */
    PluginType pluginType;

    /**
     * basePath through arguments are shared by http-prop-info and scripted-prop-info: start
     * handlers fill them from attributes, and end handlers copy them into a prop info and set them
     * back to null.
     */
    protected String basePath = null;

    protected String username = null;

    protected String password = null;

    protected String dataFormat = null;

    protected String dataSourceType = null;

    protected String url = null;

    protected String valuePath = null;

    protected String authenticationType = null;

    protected String labelPath = null;

    protected String source = null;

    protected String arguments = null;

    /**
     * parent, prerequisites, unless and options hold the enclosing property's attributes until
     * property-ui copies them into the property's extension; handlePropertyStart resets them for
     * every property.
     */
    protected String parent = null;

    protected String prerequisites = null;

    protected String unless = null;

    protected String options = null;

    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else if (localName.equals(HTTP_PROP_INFO_ELEMENT)) {
            handleHttpPropInfoStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else if (localName.equals(SCRIPTED_PROP_INFO_ELEMENT)) {
            handleScriptedPropInfoStart(attrs);
            tagNameStack.push(localName);
            tagText = new StringBuilder();
        } else {
            super.startElement(ns, localName, qName, attrs);
        }
    }

    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if (localName.equals(PROPERTY_GROUP_ELEMENT)) {
            handlePropertyGroupEnd();
            tagNameStack.pop();
        } else if (localName.equals(TYPE_ELEMENT)) {
            handleTypeEnd();
            tagNameStack.pop();
        } else if (localName.equals("description")) {
            handleDescriptionEnd();
            tagNameStack.pop();
        } else if (localName.equals(PLUGIN_TYPE_ELEMENT)) {
            handlePluginTypeEnd();
            tagNameStack.pop();
        } else if (localName.equals(HTTP_PROP_INFO_ELEMENT)) {
            handleHttpPropInfoEnd();
            tagNameStack.pop();
        } else if (localName.equals(SCRIPTED_PROP_INFO_ELEMENT)) {
            handleScriptedPropInfoEnd();
            tagNameStack.pop();
        } else {
            super.endElement(ns, localName, qName);
        }
    }


    @Override
    protected void handleHeaderEnd() throws SAXException {

        PluginExtension ext = null;
        if (PluginType.Connector.equals(pluginType)) {
            ext = new PluginExtension(PluginType.Connector);
        } else if (PluginType.Task.equals(pluginType)) {
            ext = new PluginExtension(PluginType.Task);
        }

        super.handleHeaderEnd();

        plugin.setExtension(ext);
    }

    protected void handlePropertyStart(Attributes attrs) throws SAXException {
        // A property may sit directly in properties or inside a property-group.
        checkParentElementType(new String[] { "properties", "property-group" }, "property");

        String name = null;
        // Resetting the shared fields stops a depends, unless, parent or options value from an
        // earlier property reaching this one.
        prerequisites = null;
        parent = null;
        unless = null;
        options = null;
        Boolean required = false;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("name")) {
                name = attrValue;
            } else if (attrName.equals("required")) {
                // Boolean.valueOf gives true only for "true" in any case, so required="yes" leaves
                // the property optional.
                required = Boolean.valueOf(attrValue);
            } else if (attrName.equals(PARENT_ATTRIBUTE)) {
                parent = attrValue;
            } else if (attrName.equals("required")) {
                required = Boolean.valueOf(attrValue);
            } else if (attrName.equals(DEPENDS_ATTRIBUTE)) {
                prerequisites = attrValue;
            } else if (attrName.equals(UNLESS_ATTRIBUTE)) {
                unless = attrValue;
            } else if (attrName.equals(OPTIONS_ATTRIBUTE)) {
                options = attrValue;
            } else{
                // Any attribute not listed above fails the whole parse.
                throw new SAXException("Unknown attribute on property element " + attrName);
            }
        }

        if (name == null) {
            throw new SAXException("name is a required attribute on property");
        }

        // The new property is added to the current step's command and becomes curProp, which
        // property-ui, prop-info and default-value handlers below read.
        PluginCommandProperty prop = new PluginCommandProperty(name, required, null);
        curCommand.addPluginProp(prop);

        curProp = prop;
    }

    /**
     * Requires a type attribute naming a PluginCommandPropertyUIType constant; an unknown name
     * makes valueOf throw IllegalArgumentException rather than SAXException.
     */
    protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", "property-ui");

        PropertyGroupPropertyUIType type = null;
        PluginCommandPropertyUIType propType = null;
        String label = null;
        String description = null;
        String placeholder = null;
        String defaultValue = null;
        Boolean hidden = false;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("label")) {
                label = attrValue;
            } else if (attrName.equals("description")) {
                // Collapses every whitespace run to one space, so a description spread over
                // several indented lines becomes a single line, e.g. "Host\n    name" becomes
                // "Host name".
                description = attrValue.replaceAll("\\s+", " ");
            } else if (attrName.equals("placeholder")) {
                placeholder = attrValue;
            } else if (attrName.equals("default-value")) {
                defaultValue = attrValue;
            } else if (attrName.equals("hidden")) {
                hidden = Boolean.valueOf(attrValue);
            } else if (attrName.equals("type")) {
                propType = PluginCommandPropertyUIType.valueOf(attrValue);
            } else{
                throw new SAXException("Unknown attribute on property-ui : " + attrName);
            }
        }

        // With no label attribute, the property's name is shown as its label.
        if (label == null) {
            label = curProp.getName();
        }

        if (type == null && propType == null) {
            throw new SAXException("type is a required attribute on property-ui");
        }

        URPluginCommandPropertyExtension ext = new URPluginCommandPropertyExtension(propType, label, description,
                defaultValue, hidden);

        // These four values were captured from the enclosing property element by
        // handlePropertyStart.
        ext.setParent(parent);
        ext.setPrerequisites(prerequisites);
        ext.setUnless(unless);
        ext.setOptions(options);
        curProp.setExtension(ext);
        // Lets handlePropertyEnd confirm this property had a property-ui.
        hasPropUi = true;
    }

    /**
     * Fails if the property closed without a property-ui, then clears the flag and curProp for the
     * next property.
     */
    protected void handlePropertyEnd() throws SAXException {
        if (!hasPropUi) {
            throw new SAXException("All properties must have a property-ui"
                    + ". None found in property named " + curProp.getName() + " at location " + getTagStackPath());
        }
        hasPropUi = false;
        curProp = null;

    }

    /**
     * Requires type, name, title and description; depends, unless and options are optional. The
     * local unless and options shadow the fields, so a group does not change the values kept for
     * properties.
     */
    private void handlePropertyGroupStart(Attributes attrs) throws SAXException {
        checkParentElementType("properties", PROPERTY_GROUP_ELEMENT);
        
        String name = null;
        String description = null;
        String title = null;
        String depends = null;
        String unless = null;
        String options = null;
        URPropertyGroupUIPropertyType type = null;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("type")) {
                // An unknown group type name makes valueOf throw IllegalArgumentException.
                type = URPropertyGroupUIPropertyType.valueOf(attrValue);
            } else if (attrName.equals("name")) {
                name = attrValue;
            } else if (attrName.equals("description")) {
                description = attrValue;
            } else if (attrName.equals(TITLE_ATTRIBUTE)) {
                title = attrValue;
            } else if (attrName.equals(DEPENDS_ATTRIBUTE)) {
                depends = attrValue;
            } else if (attrName.equals(UNLESS_ATTRIBUTE)) {
                unless = attrValue;
            } else if (attrName.equals(OPTIONS_ATTRIBUTE)) {
                options = attrValue;
            } else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute on %1 : %2",
                        PROPERTY_GROUP_UI_ELEMENT, attrName));
            }
        }
        if (type == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2", "type",
                    PROPERTY_GROUP_ELEMENT));
        }
        if (name == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2", "name",
                    PROPERTY_GROUP_ELEMENT));
        }
        if (title == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2", TITLE_ATTRIBUTE,
                    PROPERTY_GROUP_ELEMENT));
        }
        if (description == null) {
            throw new SAXException(TranslateUtil.i18n("Attribute %1 is required on %2", "description",
                    PROPERTY_GROUP_ELEMENT));
        }
        // Held until handlePropertyGroupEnd adds it to the command.
        commandPropertyGroup  = new URPluginCommandGroupProperty(name, title, description, depends, unless, options, type);
    }

    /**
     * If neither a type element nor an earlier group has given the command an extension, one is
     * created with null arguments before the group is added. The field is then cleared.
     */
    private void handlePropertyGroupEnd() throws SAXException {
        if (curCommand.getExtension() == null) {
            URCommandExtension ext = new URCommandExtension(null, null);
            curCommand.setExtension(ext);
        }
        ((URCommandExtension)curCommand.getExtension()).addGroupProperty(commandPropertyGroup);
        commandPropertyGroup = null;
    }

    /**
     * Fills the shared fields from the attributes, then requires url, dataFormat, labelPath and
     * valuePath to be set; username, password, basePath and authType are optional.
     */
    protected void handleHttpPropInfoStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", HTTP_PROP_INFO_ELEMENT);

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(BASE_PATH_ATTRIBUTE)) {
                basePath = attrValue;
            } else if (attrName.equals(USERNAME_ATTRIBUTE)) {
                username = attrValue;
            } else if (attrName.equals(PASSWORD_ATTRIBUTE)) {
                password = attrValue;
            } else if (attrName.equals(FORMAT_ATTRIBUTE)) {
                dataFormat = attrValue;
            } else if (attrName.equals(LABEL_PATH_ATTRIBUTE)) {
                labelPath = attrValue;
            } else if (attrName.equals(VALUE_PATH_ATTRIBUTE)) {
                valuePath = attrValue;
            } else if (attrName.equals(URL_ATTRIBUTE)) {
                url = attrValue;
            } else if (attrName.equals(AUTHENTICATION_TYPE_ATTRIBUTE)) {
                authenticationType = attrValue;
            } else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute %1 on %2",attrName, HTTP_PROP_INFO_ELEMENT));
            }
        }
        if (url == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    URL_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT));
        }
        if (dataFormat == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2", 
                    FORMAT_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT));
        }
        if (labelPath == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2", 
                    LABEL_PATH_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT));
        }
        if (valuePath == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2", 
                    VALUE_PATH_ATTRIBUTE, HTTP_PROP_INFO_ELEMENT));
        }
    }

    /**
     * Requires source and dataSourceType; basePath, arguments, password, dataFormat, labelPath and
     * valuePath are optional.
     */
    protected void handleScriptedPropInfoStart(Attributes attrs) throws SAXException {
        checkParentElementType("property", SCRIPTED_PROP_INFO_ELEMENT);

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);
            if (attrName.equals(BASE_PATH_ATTRIBUTE)) {
                basePath = attrValue;
            } else if (attrName.equals(ARGUMENTS_ATTRIBUTE)) {
                arguments = attrValue;
            } else if (attrName.equals(SOURCE_ATTRIBUTE)) {
                source = attrValue;
            } else if (attrName.equals(PASSWORD_ATTRIBUTE)) {
                password = attrValue;
            } else if (attrName.equals(FORMAT_ATTRIBUTE)) {
                dataFormat = attrValue;
            } else if (attrName.equals(DATA_SOURCE_TYPE_ATTRIBUTE)) {
                dataSourceType = attrValue;
            } else if (attrName.equals(LABEL_PATH_ATTRIBUTE)) {
                labelPath = attrValue;
            } else if (attrName.equals(VALUE_PATH_ATTRIBUTE)) {
                valuePath = attrValue;
            } else {
                throw new SAXException(TranslateUtil.i18n("Unknown attribute %1 on %2",
                        attrName, SCRIPTED_PROP_INFO_ELEMENT));
            }
        }
        if (source == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2",
                    SOURCE_ATTRIBUTE, SCRIPTED_PROP_INFO_ELEMENT));
        }
        if (dataSourceType == null) {
            throw new SAXException(TranslateUtil.i18n("%1 is a required attribute on %2", 
                    DATA_SOURCE_TYPE_ATTRIBUTE, SCRIPTED_PROP_INFO_ELEMENT));
        }
    }

    /**
     * Does nothing outside a property. Otherwise the cast needs a URPluginCommandPropertyExtension
     * already on curProp, so property-ui must come before http-prop-info in the property.
     */
    protected void handleHttpPropInfoEnd() throws SAXException {
        if (curProp != null) {
            HttpPropInfo propInfo = new HttpPropInfo();
            propInfo.setBasePath(basePath);
            try {
                // setPassword may throw GeneralSecurityException; it is wrapped in a SAXException
                // whose message carries the url and data format.
                propInfo.setPassword(password);
            }
            catch (GeneralSecurityException e) {
                throw new SAXException(TranslateUtil.i18n("Could not encrypt the password for propInfo %1 %2 %3",
                        url, dataFormat, e.getMessage()));
            }
            propInfo.setUsername(username);
            propInfo.setFormatName(dataFormat);
            propInfo.setUrl(url);
            propInfo.setLabelPath(labelPath);
            propInfo.setValuePath(valuePath);
            // authType is only passed on when given, so otherwise HttpPropInfo keeps its own
            // value.
            if (authenticationType != null) {
                propInfo.setAuthenticationType(authenticationType);
            }
            ((URPluginCommandPropertyExtension) curProp.getExtension()).setHttpPropInfo(propInfo);
            // Clearing these stops the next http-prop-info or scripted-prop-info from inheriting
            // this element's values.
            username = null;
            dataFormat = null;
            url = null;
            labelPath = null;
            valuePath = null;
            basePath = null;
            password = null;
            authenticationType = null;
        }
    }

    /**
     * Like the HTTP case, this needs curProp to already carry the extension set by property-ui;
     * the format is set only when dataFormat was given.
     */
    protected void handleScriptedPropInfoEnd() throws SAXException {
        if (curProp != null) {
            ScriptedPropInfo propInfo = new ScriptedPropInfo();
            propInfo.setBasePath(basePath);
            if (dataFormat != null) {
                propInfo.setFormatName(dataFormat);
            }
            propInfo.setDataSourceType(dataSourceType);
            propInfo.setSource(source);
            propInfo.setArguments(arguments);
            propInfo.setLabelPath(labelPath);
            propInfo.setValuePath(valuePath);
            ((URPluginCommandPropertyExtension) curProp.getExtension()).setScriptedPropInfo(propInfo);
            // Clears the shared fields read by the next scripted-prop-info or http-prop-info.
            dataFormat = null;
            dataSourceType = null;
            labelPath = null;
            valuePath = null;
            basePath = null;
            source = null;
            arguments = null;
            password = null;
        }
    }

    protected void handleDefaultValueEnd() throws SAXException {
        // The top of the stack is default-value itself, so the entry below it is the parent: for a
        // stack ending property, property-ui, default-value the parent is property-ui.
        String parentElementName = tagNameStack.get(tagNameStack.size()-2);

        // The trimmed element text replaces any default value set earlier by the default-value
        // attribute of property-ui.
        String defaultValue = tagText.toString().trim();
        if (parentElementName.equals("property-ui")) {
            URPluginCommandPropertyExtension extension = (URPluginCommandPropertyExtension)curProp
                    .getExtension();
            extension.setDefaultValue(defaultValue);
        } else {
            throw new SAXException("default-value not allowed in: " + parentElementName);
        }
    }

    protected void handleTypeStart(Attributes attrs) throws SAXException {
        // Only one type element is allowed per step-type, tracked with hasType.
        checkParentElementType("step-type", TYPE_ELEMENT);
        if (hasType) {
            throw new SAXException(TranslateUtil.i18n("%1 cannot have more than one %2", 
                    "step-type", TYPE_ELEMENT));
        }
    }

    protected void handleTypeEnd() throws SAXException {
        // The text is not trimmed, so whitespace around the name, as in "<type> X </type>", makes
        // valueOf throw IllegalArgumentException.
        String val = tagText.toString();

        PluginCommandType type = PluginCommandType.valueOf(val);

        // Sets a new extension holding this command type, with a null second argument.
        URCommandExtension ext = new URCommandExtension(type, null);

        curCommand.setExtension(ext);
        hasType = true;
    }

    /**
     * Resets the per-step fields, then reads the step-type attributes and starts a new command
     * named by the required name attribute.
     */
    protected void handleStepTypeStart(Attributes attrs) throws SAXException {
        String name = null;
        types = null;
        topics = null;
        displayed = false;

        checkParentElementType("plugin", "step-type");
        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getLocalName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals("name")) {
                name = attrValue;
            } else if (attrName.equals(DISPLAYED_ATTRIBUTE)) {
                // parseBoolean treats only "true", in any case, as true; a missing displayed
                // attribute leaves the step hidden.
                displayed = Boolean.parseBoolean(attrValue);
            } else if (attrName.equals(EXTENDS_ATTRIBUTE)) {
                types = attrValue;
            } else if (attrName.equals(SUBSCRIBE_ATTRIBUTE)) {
                topics = attrValue;
            }else{
                throw new SAXException("Unknown attribute on step-type : " + attrName);
            }
        }

        if (name == null) {
            throw new SAXException("name is a required attribute on step-type");
        }

        curCommand = new Command(name, "");
    }

    /**
     * Copies displayed, types and topics into the command's extension, creating one if no type
     * element or group made it.
     */
    protected void handleStepTypeEnd() throws SAXException {
        if (curCommand.getExtension() == null) {
            URCommandExtension ext = new URCommandExtension(null, null);
            ext.setDisplayed(displayed);
            ext.setTypes(types);
            ext.setTopics(topics);
            curCommand.setExtension(ext);
        } else {
            ((URCommandExtension) curCommand.getExtension()).setDisplayed(displayed);
            ((URCommandExtension) curCommand.getExtension()).setTypes(types);
            ((URCommandExtension) curCommand.getExtension()).setTopics(topics);
        }
        // hasType is cleared before the checks below.
        hasType = false;
        // The step must have had command and post-processing children; both flags are then reset
        // along with hasProperties for the next step.
        if (!hasCommand) {
            throw new SAXException(TranslateUtil.i18n("%1 has to have a %2", 
                    "step-type", "command"));
        }
        if (!hasPostProcessing) {
            throw new SAXException(TranslateUtil.i18n("%1 has to have a %2", 
                    "step-type", "post-processing"));
        }
        hasPostProcessing = false;
        hasProperties = false;
        hasCommand = false;
        // The finished command is only queued here; handlePluginEnd adds the queued commands to
        // the plugin.
        commands.add(curCommand);
        curCommand = null;
    }

    protected void handlePluginTypeStart(Attributes attrs) throws SAXException {
        // plugin-type must sit inside header, so it closes before the header and handleHeaderEnd
        // sees pluginType.
        checkParentElementType("header", PLUGIN_TYPE_ELEMENT);
    }

    protected void handlePluginTypeEnd() throws SAXException {
        // The text is trimmed before lookup, so surrounding whitespace is accepted; any name that
        // is not a PluginType constant becomes a SAXException.
        String val = tagText.toString().trim();
        try {
            pluginType = PluginType.valueOf(val);
        }
        catch (Exception e) {
            throw new SAXException(TranslateUtil.i18n("%s is not a valid plugin type", val));
        }
    }

    /**
     * Fails without a header. It then adds the queued commands to the plugin and requires at least
     * one command whose extension is displayed.
     */
    @Override
    protected void handlePluginEnd() throws SAXException {
        if (!hasHeader) {
            throw new SAXException(TranslateUtil
                    .i18n("All plugins must have a header element!"));
        }
        hasHeader = false;
        for (Command command : commands) {
            plugin.addCommand(command);
        }

        boolean atLeastOneStepIsDisplayable = false;
        // Commands with no extension count as not displayed. For example, two steps with
        // displayed="false" and no displayed attribute fail the parse.
        for (Command cmd : plugin.getCommands()) {
            if (cmd.getExtension() != null) {
                URCommandExtension ext = (URCommandExtension)cmd.getExtension();
                if (ext.isDisplayed()) {
                    atLeastOneStepIsDisplayable = true;
                }
            }
        }

        if (!atLeastOneStepIsDisplayable) {
            throw new SAXException(TranslateUtil.i18n("A plugin must have at least one Step containing properties and the attribute displayed=true."));
        }
    }
}
