package com.torrotix.air.plugin_command.upgrade;

/**
 * A step of the new version and the name it had before (null when it kept its name).
 */
public class CommandUpgrade {

    private final String name;
    private final String oldName;

    public CommandUpgrade(String name, String oldName) {
        this.name = name;
        this.oldName = oldName;
    }

    public String getName() {
        return name;
    }

    public String getOldName() {
        return oldName;
    }
}
