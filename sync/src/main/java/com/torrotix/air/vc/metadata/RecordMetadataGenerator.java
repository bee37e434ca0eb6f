package com.torrotix.air.vc.metadata;

import com.torrotix.air.vc.Persistent;

import java.util.Collection;

/**
 * A generator of metadata. These are used to break-down and provide context for persistent records.
 */
public interface RecordMetadataGenerator {
    /**
     * Get the version of the generator.
     */
    public int getGeneratorVersion();

    /**
     * Get the name of the generator suitable to be displayed in a user interface.
     */
    public String getGeneratorDisplayName();

    /**
     * Get the filters used by this generator
     */
    public Collection<GeneratorFilter> getFilters();

    /**
     * Generates metadata for the given persistent. Note that this persistent may not be dirty or persistent. In other
     * words, for persistent records, you should be able to read from a VC Session to get additional information.
     * @param persistent The persistent for which to generate the metadata.
     * @return A list of the raw metadata to persist.
     */
    public Collection<RawRecordMetadata> generateMetadata(Persistent persistent);

    /**
     * Selects what a GeneratorFilter's value is compared against.
     */
    public static enum GeneratorFilterField {
        DIRECTORY,
        PATH;
    }

    /**
     * The comparison a GeneratorFilter applies to its field.
     */
    public static enum GeneratorFilterComparison {
        LIKE,
        EQ;
    }

    /**
     * Immutable once built: every field is set in the constructor and there are no setters.
     * Nothing is validated, so null field, comparison or value are accepted.
     */
    public static class GeneratorFilter {
        
        private GeneratorFilterField filterField;
        private GeneratorFilterComparison filterComparison;
        private String filterValue;
        
        public GeneratorFilter(GeneratorFilterField field, GeneratorFilterComparison comparison, String value) {
            this.filterField = field;
            this.filterComparison = comparison;
            this.filterValue = value;
        }
        
        public GeneratorFilterField getField() {
            return this.filterField;
        }
        
        public GeneratorFilterComparison getComparison() {
            return this.filterComparison;
        }
        
        public String getValue() {
            return this.filterValue;
        }
    }
}
