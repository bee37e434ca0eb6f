package com.ibm.cloud.torrotix.sync.plugin.quartz;

/**
 * To signify an invalid job.
 * Job will be deleted if this exception is thrown from within {@link IntegrationRunner}. 
 */
public class InvalidJobException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidJobException(String message) {
        super(message);
    }

}
