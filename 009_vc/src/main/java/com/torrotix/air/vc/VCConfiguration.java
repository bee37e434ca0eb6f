package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.PreStartRecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGenerator;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;

import java.util.ArrayList;
import java.util.List;

/**
 * An encapsulation of configuration required for the use of the VersionedConfiguration class
 * 
 */
public class VCConfiguration {

    /**
     * Every method here is a default: hooks do nothing, list getters return empty lists, and the
     * session size is 0.
     */
    public VCConfiguration() {

    }

    /**
     * Set the security to allow for administrative access.
     */
    public void setAdminSecurity() {
        //do nothing by default
    }
    
    /**
     * The list of metadata generators registered with the system.
     * 
     * @return the metadata generators
     */
    public List<RecordMetadataGenerator> getMetadataGenerators() {
        // Returns a new list on each call, so a caller may change it without affecting later
        // calls.
        return new ArrayList<RecordMetadataGenerator>();
    }
    
    public List<PreStartRecordMetadataGenerator> getPreStartMetadataGenerators() {
        return new ArrayList<PreStartRecordMetadataGenerator>();
    }
    
    public List<RecordMetadataGenerator> getPostStartMetadataGenerators() {
        return new ArrayList<RecordMetadataGenerator>();
    }

    /**
     * Gets the metadata generator for the state. Returns null if one cannot be found for the
     * metadata generator name in the state.
     * 
     * @param state
     *            the metadata generator state to convert to a generator.
     * @return the metadata generator for the state or null
     */
    public RecordMetadataGenerator getMetadataGeneratorForState(RecordMetadataGeneratorState state) {
        // Matches the state's stored name against each generator's fully qualified class name. The
        // first match wins, and the result is null if nothing matches or the list is empty.
        RecordMetadataGenerator result = null;

        for (RecordMetadataGenerator generator : getMetadataGenerators()) {
            if (generator.getClass().getName().equals(state.getMetadataGeneratorName())) {
                result = generator;
                break;
            }

        }

        return result;
    }

    /**
     * The max number of persistent objects a session can load.
     * 
     * @return the size
     */
    public int getMaxSessionSize() {
        return 0;
    }
}
