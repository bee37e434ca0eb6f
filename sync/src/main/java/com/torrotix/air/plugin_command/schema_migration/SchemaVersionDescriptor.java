package com.torrotix.air.plugin_command.schema_migration;

/**
 * One version of a descriptor schema: its number, the namespace its documents declare, the
 * validator for them and the translator that turns them into the next version.
 */
public abstract class SchemaVersionDescriptor {

    public abstract int getVersion();

    public abstract String getNamespaceUrl();

    public abstract SchemaVersionDocValidator getDocValidator();

    /**
     * Returns the translator to the next version in the chain, or null for the newest version.
     */
    public abstract SchemaVersionDocTranslator getDocVersionTranslator();
}
