/*
 * Describes version 1 of the server plugin schema for the version chain. It reports the version
 * number and base namespace, makes a new doc validator on each call, and supplies no translator
 * object.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

/**
 * Defines a version of the IBM TorroTix Server Plugin schema.
 */
public class URV1PluginServerSchemaVersionDescriptor extends SchemaVersionDescriptor {
    /**
     * @see com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor#getVersion()
     */
    @Override
    public int getVersion() {
        return 1;
    }

    /**
     * @see com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor#getNamespaceUrl()
     */
    @Override
    public String getNamespaceUrl() {
        // Uses the base namespace, not the extension one, although the validator checks against
        // both.
        return URV1PluginServerSchemaVersionDocValidator.SCHEMA_NAMESPACE;
    }

    /**
     * @see com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor#getDocValidator()
     */
    @Override
    public SchemaVersionDocValidator getDocValidator() {
        return new URV1PluginServerSchemaVersionDocValidator();
    }

    /**
     * @see com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor#getDocVersionTranslator()
     */
    @Override
    public SchemaVersionDocTranslator getDocVersionTranslator() {
        // Returns null; this is the only descriptor PluginSchemaDocValidator appends to its chain.
        return null;
    }
}
