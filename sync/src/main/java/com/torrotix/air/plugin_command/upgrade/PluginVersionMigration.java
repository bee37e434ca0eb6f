/*
 * Holds the command upgrades that apply when a plug-in reaches one version, and sorts migrations
 * by ascending version number.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.List;

/**
 * What changes when a plug-in reaches this version; ordered by version.
 */
public class PluginVersionMigration implements Comparable<PluginVersionMigration> {

    private final long version;
    private final List<CommandUpgrade> commandUpgrades = new ArrayList<CommandUpgrade>();

    public PluginVersionMigration(long version) {
        this.version = version;
    }

    public long getVersion() {
        return version;
    }

    public List<CommandUpgrade> getCommandUpgradeList() {
        return commandUpgrades;
    }

    public void addCommandUpgrade(CommandUpgrade commandUpgrade) {
        commandUpgrades.add(commandUpgrade);
    }

    @Override
    public int compareTo(PluginVersionMigration that) {
        // Long.compare avoids the overflow that subtracting two longs could cause; version 3
        // against 10 gives a negative result, so 3 sorts first.
        return Long.compare(version, that.version);
    }
}
