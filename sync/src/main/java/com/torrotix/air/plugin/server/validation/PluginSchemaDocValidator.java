/*
 * Sets up schema validation for plugin descriptors with a chain holding only the version 1
 * descriptor, and names the descriptor file read from plugin archives.
 */
package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;

public class PluginSchemaDocValidator extends SchemaDocValidator {
    public static final String HANDLER_DESCRIPTOR_FILE = "plugin.xml";

    public PluginSchemaDocValidator() {
        super(new SchemaVersionDescriptorChain().append(new URV1PluginServerSchemaVersionDescriptor()));
    }
}
