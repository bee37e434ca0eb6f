package com.torrotix.air.plugin_command.schema_migration;

/**
 * A descriptor document is not valid for its schema, or could not be read or translated.
 */
public class SchemaValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchemaValidationException(String message) {
        super(message);
    }

    public SchemaValidationException(String message, Throwable cause) {
        super(message, cause);
    }

    public SchemaValidationException(Throwable cause) {
        super(cause);
    }
}
