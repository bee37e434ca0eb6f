/*
 * Lets persistence code report a failure without a throws clause, carrying either a message or the
 * underlying cause.
 */
package com.torrotix.persistence;

/**
 * Unchecked failure of a persistence operation.
 */
public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(Throwable cause) {
        super(cause);
    }
}
