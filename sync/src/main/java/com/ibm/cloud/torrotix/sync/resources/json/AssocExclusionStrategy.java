/*
 * Tells Gson which fields to leave out: static, transient and final fields are skipped, and
 * association fields are skipped unless every association is allowed or the field's declaring
 * class and name were listed. The listed associations are merged by Association.combine into a
 * class-to-names multimap, which shouldSkipField looks up.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;

public class AssocExclusionStrategy implements ExclusionStrategy {

    Multimap<Class<?>,String> assocNames = HashMultimap.create();
    /**
     * When true, no association field is skipped; only the boolean constructor sets it, so the
     * list constructors leave each unlisted association excluded.
     */
    boolean allAssociations = false;

    public AssocExclusionStrategy() {
    }

    public AssocExclusionStrategy(boolean allAssociations) {
        this.allAssociations = allAssociations;
    }
    
    public AssocExclusionStrategy(Association... associations) {
        this(Arrays.asList(associations));
    }

    public AssocExclusionStrategy(Collection<Association> associations) {
        // Replaces the empty default map; an empty collection gives an empty map, so every
        // association field is then skipped.
        assocNames = Association.combine(associations);
    }

    @Override
    public boolean shouldSkipClass(Class<?> cls) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        if (field.hasModifier(Modifier.STATIC)) {
            return true;
        }
        if (field.hasModifier(Modifier.TRANSIENT)) {
            return true;
        }
        if (field.hasModifier(Modifier.FINAL)) {
            return true;
        }
        
        if (Association.isAssociation(field)) {
            if (allAssociations) {
                return false;
            }

            Class<?> key = field.getDeclaringClass();
            // Matching uses the declaring class, so a field inherited from a superclass must be
            // listed under that superclass, not under the subclass.
            return !assocNames.containsEntry(key, field.getName());
        }

        return false;
    }
}
