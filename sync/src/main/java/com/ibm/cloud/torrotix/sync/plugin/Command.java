package com.ibm.cloud.torrotix.sync.plugin;

import com.ibm.cloud.torrotix.sync.models.Described;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

/**
 * A step of a stored plug-in, with the property definitions it takes. PluginLoader builds it from
 * the parsed descriptor's com.torrotix.air.plugin_command.Command.
 */
public class Command extends Described implements Comparable<Command> {

    private boolean displayed = false;

    @OneToOne
    private PropSheetDef propSheetDef = new PropSheetDef();

    @OneToOne
    private UICommandDefinition uiCommandDefinition;

    /**
     * Back-reference to the owning plug-in. Never serialized, so it is null in a command read back
     * from the store.
     */
    @ManyToOne
    private Plugin plugin;

    public Command() {
    }

    public Command(Plugin plugin) {
        this.plugin = plugin;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public UICommandDefinition getUICommandDefinition() {
        return uiCommandDefinition;
    }

    public void setUICommandDefinition(UICommandDefinition uiCommandDefinition) {
        this.uiCommandDefinition = uiCommandDefinition;
    }

    /**
     * Orders by name. A command whose name is not set yet compares equal to any other, so adding
     * it to a plug-in's sorted set before setName (as PluginLoader does) places nothing that the
     * later name would put out of order; the named command is added again afterwards.
     */
    @Override
    public int compareTo(Command other) {
        if (name == null || other.name == null) {
            return 0;
        }
        return name.compareTo(other.name);
    }
}
