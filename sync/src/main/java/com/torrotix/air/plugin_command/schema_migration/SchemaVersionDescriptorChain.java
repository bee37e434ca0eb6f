package com.torrotix.air.plugin_command.schema_migration;

import java.util.ArrayList;
import java.util.List;

/**
 * The versions of a schema, oldest first.
 */
public class SchemaVersionDescriptorChain {

    private final List<SchemaVersionDescriptor> descriptors = new ArrayList<SchemaVersionDescriptor>();

    public SchemaVersionDescriptorChain append(SchemaVersionDescriptor descriptor) {
        descriptors.add(descriptor);
        return this;
    }

    /**
     * Returns the versions from the one with this namespace to the newest; empty when no version
     * has it.
     */
    public List<SchemaVersionDescriptor> getDescriptorsFrom(String namespaceUrl) {
        for (int i = 0; i < descriptors.size(); i++) {
            if (descriptors.get(i).getNamespaceUrl().equals(namespaceUrl)) {
                return descriptors.subList(i, descriptors.size());
            }
        }
        return new ArrayList<SchemaVersionDescriptor>();
    }
}
