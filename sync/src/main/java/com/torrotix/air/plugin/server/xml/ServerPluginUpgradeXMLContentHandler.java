/*
 * Builds a PluginUpgrade from upgrade.xml through SAX callbacks. Each migration element creates a
 * PluginVersionMigration and adds it to the upgrade at once. Each command-upgrade element is added
 * to the latest migration, and all other elements are ignored. Call getPluginUpgrade after parsing
 * to get the result.
 */
package com.torrotix.air.plugin.server.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.air.plugin_command.upgrade.xml.PluginUpgradeMarshallEngine;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for upgrade.xml; element and attribute names as PluginUpgradeMarshallEngine reads
 * them.
 */
public class ServerPluginUpgradeXMLContentHandler extends DefaultHandler {

	private final PluginUpgrade pluginUpgrade = new PluginUpgrade();

	/**
	 * This field is never cleared at a migration's end tag, so a command-upgrade placed after a
	 * closed migration still joins that migration.
	 */
	private PluginVersionMigration curMigration;

	@Override
	public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {
		if (localName.equals(PluginUpgradeMarshallEngine.MIGRATION_ELEMENT)) {
			String version = attrs.getValue(PluginUpgradeMarshallEngine.VERSION_ATTRIBUTE);
			try {
				// A missing version attribute gives null, and trim then throws
				// NullPointerException. That and non-numeric text both become the SAXException
				// below.
				curMigration = new PluginVersionMigration(Long.parseLong(version.trim()));
			}
			catch (RuntimeException e) {
				throw new SAXException("Invalid version on migration: " + version);
			}
			pluginUpgrade.addPluginVersionMigration(curMigration);
		}
		else if (localName.equals(PluginUpgradeMarshallEngine.COMMAND_UPGRADE_ELEMENT)) {
			if (curMigration == null) {
				throw new SAXException("command-upgrade must be inside migration");
			}
			curMigration.addCommandUpgrade(new CommandUpgrade(
					attrs.getValue(PluginUpgradeMarshallEngine.NAME_ATTRIBUTE),
					attrs.getValue(PluginUpgradeMarshallEngine.OLD_NAME_ATTRIBUTE)));
		}
	}

	public PluginUpgrade getPluginUpgrade() {
		return pluginUpgrade;
	}
}
