/*
 * Supplies setup hooks for version control. getMetadataGenerators returns a new empty list here,
 * so getMetadataGeneratorForState returns null unless a subclass supplies generators.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;

import java.util.ArrayList;
import java.util.List;

/**
 * A configuration to perform setup for VC.
 */
public class VCConfiguration {
    
    public void setAdminSecurity() {
        //stub for implementer
    }
    
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        return new ArrayList<RecordMetadataGenerator>();
    }
    
    /**
     * Returns the first generator whose fully qualified class name equals the name stored in the
     * state, or null if none matches.
     */
    public RecordMetadataGenerator getMetadataGeneratorForState(RecordMetadataGeneratorState state) {
        RecordMetadataGenerator result = null;
        for (RecordMetadataGenerator generator : getMetadataGenerators()) {
            if (generator.getClass().getName().equals(state.getMetadataGeneratorName())) {
                result = generator;
                break;
            }
        }
        return result;
    }

}
