package com.ibm.cloud.torrotix.sync.plugin.connector;

import com.ibm.cloud.torrotix.sync.plugin.Plugin;

/**
 * Defines connector plug-ins and their behavior.
 */
public class ConnectorPlugin extends Plugin {

    
    /**
     * Default constructor
     */
    public ConnectorPlugin() {
        super();
    }
    
    /**
     * Constructor
     * 
     * @param pluginId
     *            The plug-in ID
     * @param pluginVersion
     *            The plug-in version
     */
    public ConnectorPlugin(String pluginId, Long pluginVersion) {
        super(pluginId, pluginVersion);
        setType("connector");
    }

    @Override
    public int compareTo(Plugin o) {
        if (o == null) {
            return -1;
        }
        return this.getName().compareTo(o.getName());
    }
}
