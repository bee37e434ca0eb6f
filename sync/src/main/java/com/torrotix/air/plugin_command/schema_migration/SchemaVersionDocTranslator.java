package com.torrotix.air.plugin_command.schema_migration;

import org.w3c.dom.Document;

/**
 * Turns a document of one schema version into the next version.
 */
public interface SchemaVersionDocTranslator {

    Document translate(Document document) throws SchemaValidationException;
}
