package com.torrotix.air.vc;

import java.util.ArrayList;
import java.util.List;

/**
 * A registry of helpers. Allows lookup for a specific one.
 *
 */
public class VCHelperRegistry {
    /**
     * Registration order matters only for the subtype fallback in getHelper(Class).
     */
    private List<VCHelper<?>> registry;
    public VCHelperRegistry() {
        registry = new ArrayList<VCHelper<?>>();
    }
    
    /**
     * Duplicates are not rejected here; they are detected only at lookup.
     */
    public void registerHelper(VCHelper<?> helper) {
        registry.add(helper);
    }
    
    /**
     * Returns the helper that can be used for the given class.
     * @param clazz the class for which a helper is required.
     * @return the helper to be used for this class
     * @throws RuntimeException if no helper can be found
     */
    public VCHelper<?> getHelper(Class<?> clazz) {
        // An exact class match wins, and two exact matches throw. Only when none exist is a helper
        // for a supertype or interface accepted.
        VCHelper<?> result = null;
        for (VCHelper<?> helper : registry) {
            if (helper.getPersistentClass().equals(clazz)) {
                if (result != null) {
                    throw new RuntimeException("More than one VCHelper would take class " + clazz
                            + " " 
                            + "(" + result.getClass() + " and " + helper.getClass() + ")");
                }
                result = helper;
            }
        }
        
        if (result == null) {
            //try for the more generic case
            for (VCHelper<?> helper : registry) {
                // No ambiguity check in this fallback. When several helpers accept the class, the
                // last one registered wins.
                if (helper.getPersistentClass().isAssignableFrom(clazz)) {
                    result = helper;
                }
            }
        }
        
        if (result == null) {
            throw new RuntimeException("No helper found for class " + clazz);
        }
        
        return result;
    }
    
    /**
     * Returns the helper that can be used for the given element name.
     * @param element the object element that should be used by this helper
     * @return the helper that can be used for the given element
     * @throws RuntimeException if no helper can be found
     */
    public VCHelper<?> getHelper(String element) {
        // Exact name match only, with no fallback. Two helpers with the same element name throw.
        VCHelper<?> result = null;
        for (VCHelper<?> helper : registry) {
            if (helper.getObjectElementName().equals(element)) {
                if (result != null) {
                    throw new RuntimeException("More than one VCHelper would take object element name " + element
                            + " " 
                            + "(" + result.getClass() + " and " + helper.getClass() + ")");
                }
                result = helper;
            }
        }
        
        if (result == null) {
            throw new RuntimeException("No helper found for element name " + element);
        }
        
        return result;
    }
}
