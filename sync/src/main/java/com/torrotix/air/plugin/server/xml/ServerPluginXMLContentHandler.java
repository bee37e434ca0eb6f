/*
 * Builds an AutomationPlugin from plugin.xml through SAX callbacks, checking the structure as it
 * goes and throwing SAXException at the first violation. startElement checks each element's parent
 * and required attributes and opens the current step (curCommand) or property (curProp).
 * characters gathers text into tagText, and endElement moves that text into the open objects.
 * Header values wait in fields until the header closes, which creates the plugin. Steps gather in
 * commands and are attached only when plugin closes, so getPlugin is null until the header ends.
 * The plugin and commands are never reset, so each instance suits one document.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIType;
import com.torrotix.air.plugin_command.Arg;
import com.torrotix.air.plugin_command.AutomationPlugin;
import com.torrotix.air.plugin_command.Command;
import com.torrotix.air.plugin_command.CommandLine;
import com.torrotix.air.plugin_command.Utils;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for plugin.xml (element names: README, "Plug-in format"). Elements are matched by
 * local name. Each start handler runs before its element is pushed on tagNameStack and each end
 * handler before it is popped; tagText holds the text of the current element.
 */
public class ServerPluginXMLContentHandler extends DefaultHandler {

	/**
	 * Names of the open elements with the root at the bottom. At a start tag its top is the new
	 * element's parent, and during endElement the closing element is still on top.
	 */
	protected Stack<String> tagNameStack = new Stack<String>();

	/**
	 * Renewed at every start tag but not at end tags, so at an end tag it holds all text since the
	 * latest start tag. For an element without children, that is exactly its own text.
	 */
	protected StringBuilder tagText = new StringBuilder();

	/**
	 * Null until the header element closes.
	 */
	protected AutomationPlugin plugin;

	/**
	 * The step between its step-type start and end; set back to null once it is added to commands.
	 */
	protected Command curCommand;

	/**
	 * The property between its property start and end; the property-ui, value and default-value
	 * handlers write into it.
	 */
	protected PluginCommandProperty curProp;

	/**
	 * Steps in document order; handlePluginEnd adds them to the plugin.
	 */
	protected List<Command> commands = new ArrayList<Command>();

	/**
	 * Set when the header closes; handlePluginEnd requires it.
	 */
	protected boolean hasHeader = false;

	/**
	 * Set at a command's end tag; it blocks a second command and is required and cleared at
	 * step-type end.
	 */
	protected boolean hasCommand = false;

	protected boolean hasPostProcessing = false;

	/**
	 * Rejects a second properties element in one step; cleared at step-type end.
	 */
	protected boolean hasProperties = false;

	/**
	 * Set by property-ui and checked and cleared at property end, so every property needs at least
	 * one property-ui.
	 */
	protected boolean hasPropUi = false;

	/**
	 * Header values gathered until the header closes; description defaults to empty text, and tag
	 * stays null if absent.
	 */
	private String id;
	private String name;
	private Long version;
	private String description = "";
	private String tag;

	/**
	 * Parts of the current command element; arg and env append to them, and the command end tag
	 * hands them to curCommand.
	 */
	private String program;
	private List<Arg> args;
	private List<String> envProperties;
	/**
	 * The label attribute of the value element being read, kept because its text arrives only at
	 * the end tag.
	 */
	private String valueLabel;

	public AutomationPlugin getPlugin() {
		return plugin;
	}

	@Override
	public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
		// An empty stack must pair with plugin and a non-empty one with anything else, so a
		// non-plugin root and a nested plugin both fail.
		if (tagNameStack.isEmpty() != localName.equals("plugin")) {
			throw new SAXException("plugin must be the root element, found " + localName + " at " + getTagStackPath());
		}
		if (localName.equals("header")) {
			checkParentElementType("plugin", localName);
		} else if (localName.equals("step-type")) {
			handleStepTypeStart(attrs);
		} else if (localName.equals("identifier")) {
			handleIdentifierStart(attrs);
		} else if (localName.equals("tag")) {
			checkParentElementType("header", localName);
		} else if (localName.equals("properties")) {
			checkParentElementType("step-type", localName);
			// curCommand is non-null here because the parent check has just proved that a
			// step-type is open.
			if (hasProperties) {
				throw new SAXException("step-type " + curCommand.getName() + " has more than one properties element");
			}
			hasProperties = true;
		} else if (localName.equals("property")) {
			handlePropertyStart(attrs);
		} else if (localName.equals("property-ui")) {
			handlePropertyUIStart(attrs);
		} else if (localName.equals("value")) {
			checkParentElementType("property-ui", localName);
			valueLabel = attrs.getValue("label");
		} else if (localName.equals("post-processing")) {
			checkParentElementType("step-type", localName);
		} else if (localName.equals("command")) {
			handleCommandStart(attrs);
		} else if (localName.equals("arg")) {
			handleArgStart(attrs);
		} else if (localName.equals("env")) {
			checkParentElementType("command", localName);
			// Each env names one step property, kept in order; a missing property attribute fails.
			envProperties.add(requiredAttribute(attrs, "property", localName));
		} else if (!localName.equals("plugin") && !localName.equals("description") && !localName.equals("default-value")) {
			throw new SAXException("Unknown element " + localName + " at " + getTagStackPath());
		}
		// Pushed only after the checks, so checkParentElementType sees the parent, not the new
		// element, on top.
		tagNameStack.push(localName);
		tagText = new StringBuilder();
	}

	@Override
	public void endElement(String ns, String localName, String qName) throws SAXException {
		// The end handlers run while the closing element is still on the stack, so the description
		// and default-value handlers find its parent at size - 2.
		if (localName.equals("plugin")) {
			handlePluginEnd();
		} else if (localName.equals("header")) {
			handleHeaderEnd();
		} else if (localName.equals("description")) {
			handleDescriptionEnd();
		} else if (localName.equals("tag")) {
			tag = tagText.toString().trim();
		} else if (localName.equals("step-type")) {
			handleStepTypeEnd();
		} else if (localName.equals("property")) {
			handlePropertyEnd();
		} else if (localName.equals("value")) {
			String value = tagText.toString().trim();
			// Example: a value element labelled Yes with text y adds y labelled Yes; without a
			// label it adds y labelled y.
			curProp.addAllowedValue(new SelectValue(value, valueLabel == null ? value : valueLabel));
		} else if (localName.equals("default-value")) {
			handleDefaultValueEnd();
		} else if (localName.equals("post-processing")) {
			// The script text is kept as written, untrimmed.
			curCommand.setPostProcessingScript(tagText.toString());
			hasPostProcessing = true;
		} else if (localName.equals("command")) {
			// Combines the program and args gathered since the command start tag.
			curCommand.setCommand(new CommandLine(program, args));
			curCommand.setPropertyToEnvironmentList(envProperties);
			hasCommand = true;
		}
		tagNameStack.pop();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// A parser may deliver one element's text in several chunks, so text is appended, not
		// assigned.
		tagText.append(ch, start, length);
	}

	/**
	 * Fails unless the element on top of the stack (the parent of the element being started) is
	 * the given one.
	 */
	protected void checkParentElementType(String parentName, String elementName) throws SAXException {
		checkParentElementType(new String[] { parentName }, elementName);
	}

	protected void checkParentElementType(String[] parentNames, String elementName) throws SAXException {
		// At the root the stack is empty and parent is null, which no name equals; equals is
		// called on parentName so a null parent is harmless.
		String parent = tagNameStack.isEmpty() ? null : tagNameStack.peek();
		for (String parentName : parentNames) {
			if (parentName.equals(parent)) {
				return;
			}
		}
		// Example: an arg directly under step-type gives "arg must be inside command, found at
		// /plugin/step-type".
		throw new SAXException(elementName + " must be inside " + StringUtils.join(parentNames, " or ")
				+ ", found at " + getTagStackPath());
	}

	/**
	 * The open elements from the root, such as /plugin/step-type/properties.
	 */
	protected String getTagStackPath() {
		// An empty stack gives just "/".
		return "/" + StringUtils.join(tagNameStack, "/");
	}

	protected void handleIdentifierStart(Attributes attrs) throws SAXException {
		checkParentElementType("header", "identifier");
		// id, name and version are all required; description and tag come from sibling elements.
		id = requiredAttribute(attrs, "id", "identifier");
		name = requiredAttribute(attrs, "name", "identifier");
		String versionText = requiredAttribute(attrs, "version", "identifier");
		try {
			// Surrounding whitespace is trimmed, but decimals or values beyond the long range
			// fail; for example " 3 " gives 3 and "1.5" fails.
			version = Long.valueOf(versionText.trim());
		}
		catch (NumberFormatException e) {
			throw new SAXException("version must be a whole number: " + versionText);
		}
	}

	protected void handleHeaderEnd() throws SAXException {
		// identifier sets id together with its other required attributes, so a missing id means
		// the header had no identifier.
		if (id == null) {
			throw new SAXException("header must have an identifier");
		}
		// A description or tag counts only if it closes before the header does.
		plugin = new AutomationPlugin(id, name, version, description, tag);
		hasHeader = true;
	}

	protected void handleDescriptionEnd() throws SAXException {
		// The header description is kept raw, while a step's description goes through
		// Utils.removeDuplicateWhitespace and is trimmed.
		String parent = tagNameStack.get(tagNameStack.size() - 2);
		if (parent.equals("header")) {
			description = tagText.toString();
		} else if (parent.equals("step-type")) {
			curCommand.setDescription(Utils.removeDuplicateWhitespace(tagText.toString()).trim());
		} else {
			throw new SAXException("description not allowed in: " + parent);
		}
	}

	protected void handleStepTypeStart(Attributes attrs) throws SAXException {
		checkParentElementType("plugin", "step-type");
		curCommand = new Command(requiredAttribute(attrs, "name", "step-type"), "");
	}

	protected void handleStepTypeEnd() throws SAXException {
		// command is required, while properties and post-processing are optional.
		if (!hasCommand) {
			throw new SAXException("step-type " + curCommand.getName() + " has to have a command");
		}
		// Clears the per-step flags so the next step-type starts fresh.
		hasCommand = false;
		hasPostProcessing = false;
		hasProperties = false;
		// Steps keep document order and are attached to the plugin only at plugin end.
		commands.add(curCommand);
		curCommand = null;
	}

	protected void handlePropertyStart(Attributes attrs) throws SAXException {
		checkParentElementType("properties", "property");
		// Boolean.parseBoolean is true only for "true" in any letter case, so an absent required
		// attribute means not required.
		curProp = new PluginCommandProperty(requiredAttribute(attrs, "name", "property"),
				Boolean.parseBoolean(attrs.getValue("required")), null);
		// The property joins the step at once; later handlers fill it in through curProp.
		curCommand.addPluginProp(curProp);
	}

	protected void handlePropertyUIStart(Attributes attrs) throws SAXException {
		checkParentElementType("property", "property-ui");
		PluginCommandPropertyUIType type;
		try {
			// valueOf needs an exact, case-sensitive constant name, so textBox works but TextBox
			// fails. A missing type throws from requiredAttribute before valueOf runs.
			type = PluginCommandPropertyUIType.valueOf(requiredAttribute(attrs, "type", "property-ui"));
		}
		catch (IllegalArgumentException e) {
			throw new SAXException("Unknown type on property-ui: " + attrs.getValue("type"));
		}
		String label = attrs.getValue("label");
		// The label falls back to the property name, and hidden is true only for the text "true".
		// A later default-value element can replace the default-value attribute.
		curProp.setExtension(new PluginCommandPropertyUIExtension(type, label == null ? curProp.getName() : label,
				attrs.getValue("description"), attrs.getValue("default-value"),
				Boolean.parseBoolean(attrs.getValue("hidden"))));
		hasPropUi = true;
	}

	protected void handlePropertyEnd() throws SAXException {
		if (!hasPropUi) {
			throw new SAXException("property " + curProp.getName() + " has to have a property-ui");
		}
		hasPropUi = false;
		curProp = null;
	}

	protected void handleDefaultValueEnd() throws SAXException {
		// default-value is still on top of the stack, so size - 2 is its parent.
		if (!tagNameStack.get(tagNameStack.size() - 2).equals("property-ui")) {
			throw new SAXException("default-value must be inside property-ui, found at " + getTagStackPath());
		}
		((PluginCommandPropertyUIExtension) curProp.getExtension()).setDefaultValue(tagText.toString().trim());
	}

	protected void handleCommandStart(Attributes attrs) throws SAXException {
		checkParentElementType("step-type", "command");
		// hasCommand is set only at a command's end tag, so a second command in the same step is
		// caught here.
		if (hasCommand) {
			throw new SAXException("step-type " + curCommand.getName() + " has more than one command");
		}
		program = requiredAttribute(attrs, "program", "command");
		// New lists for each command keep args and env entries from carrying over between steps.
		args = new ArrayList<Arg>();
		envProperties = new ArrayList<String>();
	}

	/**
	 * An arg has exactly one of value (passed as written), file (a file in the plug-in) or path
	 * (a folder or file path in the plug-in).
	 */
	protected void handleArgStart(Attributes attrs) throws SAXException {
		checkParentElementType("command", "arg");
		String value = attrs.getValue("value");
		String file = attrs.getValue("file");
		String path = attrs.getValue("path");
		// Counts the attributes present; none, or any two together such as value and file, fail.
		if ((value != null ? 1 : 0) + (file != null ? 1 : 0) + (path != null ? 1 : 0) != 1) {
			throw new SAXException("arg must have exactly one of value, file or path, at " + getTagStackPath());
		}
		if (value != null) {
			args.add(new Arg(value, Arg.ArgType.VALUE));
		} else if (file != null) {
			args.add(new Arg(file, Arg.ArgType.FILE));
		} else {
			args.add(new Arg(path, Arg.ArgType.PATH));
		}
	}

	protected void handlePluginEnd() throws SAXException {
		// Steps can be attached only after the header check, because plugin is created when the
		// header closes.
		if (!hasHeader) {
			throw new SAXException("All plugins must have a header element!");
		}
		for (Command command : commands) {
			plugin.addCommand(command);
		}
	}

	private String requiredAttribute(Attributes attrs, String attrName, String elementName) throws SAXException {
		String value = attrs.getValue(attrName);
		// Only an absent attribute fails; an empty one passes as empty text.
		if (value == null) {
			throw new SAXException(attrName + " is a required attribute on " + elementName);
		}
		return value;
	}
}
