/*
 * Keeps a list of plugin version migrations and picks the ones to apply when moving from one
 * version to another. Callers register migrations, then ask for a from/to pair. An upgrade gets
 * every registered version in the range, sorted. A downgrade gets only the entries whose version
 * equals the target. The result is logged at debug level.
 */
package com.torrotix.air.plugin_command.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class PluginUpgrade {
    
    private static final Logger log = 
            Logger.getLogger(PluginUpgrade.class);
    
    public List<PluginVersionMigration> migrations;
    
    public PluginUpgrade() {
        migrations = new ArrayList<PluginVersionMigration>();
    }
    
    /**
     * Appends with no duplicate check, so the same version can be selected more than once.
     */
    public void addPluginVersionMigration(PluginVersionMigration m) {
        migrations.add(m);
    }
    
    public List<PluginVersionMigration> getPluginVersionMigrationList() {
        return Collections.unmodifiableList(migrations);
    }
    
    /**
     * For an upgrade from 3 to 5, versions 4 and 5 are picked and 3 is not. Equal versions yield
     * an empty list.
     */
    public List<PluginVersionMigration> getMigrationsForVersions(long fromVersion, 
            long toVersion) {
        List<PluginVersionMigration> migrationList = 
            new ArrayList<PluginVersionMigration>();
        if (fromVersion < toVersion) {
            for (PluginVersionMigration m : migrations) {
                if (m.getVersion() > fromVersion 
                        && m.getVersion() <= toVersion) {
                    migrationList.add(m);
                }
            }
            // Uses the migrations' natural ordering.
            Collections.sort(migrationList);
        }
        else if (fromVersion > toVersion) {
            for (PluginVersionMigration m : migrations) {
                if (m.getVersion() == toVersion) {
                    migrationList.add(m);
                }
            }
        }
        if (log.isDebugEnabled()) {
            String msg = "";
            if (migrationList.size() == 0) {
                msg = "No migrations need to be applied";
            }
            else {
                for (PluginVersionMigration m : migrationList) {
                    msg += m.getVersion() + ", ";
                }
                msg = "The following migrations need to be applied: " + msg;
                if (migrationList.size() > 0) {
                    // Drops the trailing ", ", turning "4, 5, " into "4, 5".
                    msg = msg.substring(0, (msg.length() - 2));
                }
            }
            log.debug(msg);
        }
        return migrationList;
    }
}
