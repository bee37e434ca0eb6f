/*
 * Walks an upgrade DOM two levels deep. Each migration child of the root becomes a
 * PluginVersionMigration keyed by its version attribute, and each command-upgrade child of that
 * migration becomes a CommandUpgrade with its name and old name. Migrations are added in document
 * order, and the finished PluginUpgrade is handed to the context through set.
 */
package com.torrotix.air.plugin_command.upgrade.xml;

import com.torrotix.air.plugin_command.upgrade.CommandUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginUpgrade;
import com.torrotix.air.plugin_command.upgrade.PluginVersionMigration;
import com.torrotix.commons.xml.marshall.MarshallingContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a validated upgrade.xml DOM into a PluginUpgrade, which it leaves in the context.
 */
public class PluginUpgradeMarshallEngine {

    public static final String MIGRATION_ELEMENT = "migration";
    public static final String COMMAND_UPGRADE_ELEMENT = "command-upgrade";
    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String OLD_NAME_ATTRIBUTE = "old-name";

    private static final PluginUpgradeMarshallEngine instance = new PluginUpgradeMarshallEngine();

    public static PluginUpgradeMarshallEngine getInstance() {
        return instance;
    }

    public void unmarshall(Element root, MarshallingContext context) {
        PluginUpgrade upgrade = new PluginUpgrade();
        // Only direct children are scanned, matched by node name, so text, comments and other
        // elements are skipped; the cast holds because only an element can be named migration.
        for (Node m = root.getFirstChild(); m != null; m = m.getNextSibling()) {
            if (MIGRATION_ELEMENT.equals(m.getNodeName())) {
                Element migrationElement = (Element) m;
                // A missing version attribute reads as "", so parseLong throws
                // NumberFormatException; surrounding spaces are trimmed first.
                PluginVersionMigration migration = new PluginVersionMigration(
                        Long.parseLong(migrationElement.getAttribute(VERSION_ATTRIBUTE).trim()));
                for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (COMMAND_UPGRADE_ELEMENT.equals(c.getNodeName())) {
                        Element command = (Element) c;
                        // getAttribute gives "" for a missing attribute; a missing old name is null
                        String oldName = command.hasAttribute(OLD_NAME_ATTRIBUTE) ? command.getAttribute(OLD_NAME_ATTRIBUTE) : null;
                        // A missing name attribute gives an empty name rather than null, unlike
                        // the old name.
                        migration.addCommandUpgrade(new CommandUpgrade(command.getAttribute(NAME_ATTRIBUTE), oldName));
                    }
                }
                upgrade.addPluginVersionMigration(migration);
            }
        }
        context.set(upgrade);
    }
}
