package com.torrotix.air.plugin_command.runtime;

import java.io.File;

/**
 * Finds the extracted folder of a plug-in version under a storage directory; subclasses say where
 * a version comes from and how it is keyed.
 */
public abstract class Fetcher {

    /**
     * The base directory holding the plug-in versions.
     */
    protected final File storageDir;

    protected Fetcher(File storageDir) {
        this.storageDir = storageDir;
    }

    /**
     * Returns the extracted folder of the plug-in version, fetching it if needed.
     */
    public File getPluginDir(String pluginId, Long version) throws FetcherException {
        return fetch(pluginId, version, getHash(pluginId, version));
    }

    /**
     * Tells the fetcher that a run is done with the plug-in version.
     */
    public void release(String pluginId, Long version) throws FetcherException {
        cleanup(pluginId, version, getHash(pluginId, version));
    }

    protected abstract File fetch(String pluginId, Long version, String hash) throws FetcherException;

    protected abstract void cleanup(String pluginId, Long version, String hash) throws FetcherException;

    protected abstract String getHash(String id, Long version) throws FetcherException;
}
