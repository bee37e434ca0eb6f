package com.ibm.cloud.torrotix.sync.plugin.loader;

import com.ibm.cloud.torrotix.sync.plugin.Plugin;
import com.torrotix.air.plugin_command.runtime.Fetcher;
import com.torrotix.air.plugin_command.runtime.FetcherException;
import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.IOException;

/**
 * Locates and prepares the extracted payloads of plug-ins.
 */
public class PluginFetcher extends Fetcher {

    /**
     * The plug-in to return upon request.
     */
    private final Plugin plugin;
    
    /**
     * Constructor.
     *  
     * @param storageDir  The base directory where the extracted versions are stored.
     * @param plugin  The plug-in to return upon request.
     */
    public PluginFetcher(File storageDir, Plugin plugin) {
        super(storageDir);
        this.plugin = plugin;
    }
    
    @Override
    protected File fetch(String pluginId, Long version, String hash)
            throws FetcherException {
        // Check if the plug-in has a cached, extracted folder in place.
        File result = new File(storageDir, pluginId 
                + "_" + version + "_" + hash); 
        if (!result.isDirectory()) {
            // Get the location where the plug-in should be durably available.
            File pluginFile = new File(storageDir, pluginId 
                    + "_" + version + ".zip");
            if (!pluginFile.isFile()) {
                throw new FetcherException("Could not find Plug-in: " 
                        + pluginFile.getPath());
            }
            if (!pluginFile.canRead()) {
                throw new FetcherException("Could not read Plug-in: " 
                        + pluginFile.getPath());
            }

            try {
                // Extract the plug-in zip into a cache structure for easy access and 
                // looking up plug-ins, commands, etc.
                IO.unzipSync(pluginFile, result);
            }
            catch (IOException e) {
                throw new FetcherException("Failed to extract the plug-in zip: " + pluginFile.getPath(), e);
            }
        }
        
        return result;
    }

    @Override
    protected void cleanup(String pluginId, Long version, String hash)
            throws FetcherException {

    }

    @Override
    protected String getHash(String id, Long version) throws FetcherException {
        return plugin.getPluginHash();
    }
}
