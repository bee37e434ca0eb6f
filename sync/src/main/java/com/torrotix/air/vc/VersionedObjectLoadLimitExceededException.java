package com.torrotix.air.vc;

/**
 * Exception thrown when the number of persistent objects loaded during a transaction exceeds the size limit set 
 * in the configuration.
 * 
 */
public class VersionedObjectLoadLimitExceededException extends RuntimeException {
    /**
     * Unchecked, so it can leave methods that declare no throws clause.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Standard exception constructors.
     */
    public VersionedObjectLoadLimitExceededException() {
        super();
    }

    /**
     * Constructor created for given message.
     * 
     * @param message
     *                the message that describes the circumstances this exception is thrown 
     */
    public VersionedObjectLoadLimitExceededException(String message) {
        super(message);
    }

    /**
     * Constructor for an exception caused by another exception. 
     * 
     * @param cause
     *              the original cause for this exception to be thrown
     */
    public VersionedObjectLoadLimitExceededException(Throwable cause) {
        // With only a cause, the message becomes cause.toString(), as in Throwable.
        super(cause);
    }

    /**
     * Constructor for an exception caused by another exception. 
     * 
     * @param message
     *                the message that describes the circumstances this exception is thrown
     * @param cause
     *                the original cause for this exception to be thrown
     */
    public VersionedObjectLoadLimitExceededException(String message, Throwable cause) {
        super(message, cause);
    }
}
