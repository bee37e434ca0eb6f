/*
 * Sets up the shared schema validator with a chain holding one descriptor: version 1, its
 * namespace, and a document validator that checks the document against the single schema file.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptor;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDescriptorChain;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocTranslator;
import com.torrotix.air.plugin_command.schema_migration.SchemaVersionDocValidator;

import java.util.Collections;
import java.util.List;

/**
 * Validates a plug-in's upgrade.xml against the upgrade schema (plugin_upgrade_v1.xsd), which
 * has a single version.
 */
public class PluginUpgradeValidator extends SchemaDocValidator {

    public static final String SCHEMA_NAMESPACE = "http://www.torrotix.com/PluginUpgradeXMLSchema_v1";

    public static final String SCHEMA_FILE = "plugin_upgrade_v1.xsd";

    public PluginUpgradeValidator() {
        super(new SchemaVersionDescriptorChain().append(new SchemaVersionDescriptor() {
            @Override
            public int getVersion() {
                return 1;
            }

            @Override
            public String getNamespaceUrl() {
                return SCHEMA_NAMESPACE;
            }

            @Override
            public SchemaVersionDocValidator getDocValidator() {
                // validateDocBeyondSchema is empty, so passing the schema is the whole check for
                // an upgrade document.
                return new SchemaVersionDocValidator() {
                    @Override
                    public void validateDocBeyondSchema(String docText) {
                    }

                    @Override
                    protected List<String> getSchemaNamespaceURIs() {
                        // The namespace and schema-file lists each hold one entry taken from the
                        // constants above, so changing either constant changes what documents are
                        // validated against.
                        return Collections.singletonList(SCHEMA_NAMESPACE);
                    }

                    @Override
                    protected List<String> getSchemaFileNames() {
                        return Collections.singletonList(SCHEMA_FILE);
                    }
                };
            }

            @Override
            public SchemaVersionDocTranslator getDocVersionTranslator() {
                // No translator is given; version 1 is the only version in the chain, so there is
                // no older version a document could be translated from.
                return null;
            }
        }));
    }
}
