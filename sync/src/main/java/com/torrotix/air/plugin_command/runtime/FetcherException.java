package com.torrotix.air.plugin_command.runtime;

/**
 * A plug-in's extracted folder could not be found or prepared.
 */
public class FetcherException extends Exception {
    private static final long serialVersionUID = 1L;

    public FetcherException(String message) {
        super(message);
    }

    public FetcherException(String message, Throwable cause) {
        super(message, cause);
    }
}
