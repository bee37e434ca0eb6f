/*
 * Pairs an entity class with the association property names to serialize, and recognizes
 * association fields by their JPA relationship or embedding annotations. The combine method merges
 * many instances into one class-to-names multimap. The exclusion strategies call isAssociation to
 * decide which fields need to be listed before they are written.
 */
package com.ibm.cloud.torrotix.sync.resources.json;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.google.gson.FieldAttributes;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.ElementCollection;
import javax.persistence.Embedded;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

public class Association {

    /**
     * A field carrying any one of these counts as an association; Embedded and ElementCollection
     * are included, so embedded values are filtered the same way as relations.
     */
    final static Class<? extends Annotation>[] associationAnnotations = new Class[] {
        OneToOne.class,
        OneToMany.class,
        ManyToOne.class,
        ManyToMany.class,
        Embedded.class,
        ElementCollection.class
    };

    /**
     * Subset of the association annotations whose fields map to several values.
     */
    final static Class<? extends Annotation>[] toManyAnnotations = new Class[] {
        OneToMany.class,
        ManyToMany.class,
        ElementCollection.class
    };

    final Class<?> entityClass;
    final Set<String> propertyNames;

    static boolean isAssociation(FieldAttributes field) {
        for (Class<? extends Annotation> c : associationAnnotations) {
            if (field.getAnnotation(c) != null) {
                return true;
            }
        }

        return false;
    }

    static boolean isToMany(FieldAttributes field) {
        for (Class<? extends Annotation> c : toManyAnnotations) {
            if (field.getAnnotation(c) != null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Names for the same class from several instances are merged; LinkedHashMultimap keeps
     * insertion order and stores each class-name pair once, so Association(A.class, "x") given
     * twice yields one entry.
     */
    public static Multimap<Class<?>,String> combine(Iterable<Association> associations) {
        Multimap<Class<?>,String> multimap = LinkedHashMultimap.create();

        for (Association a : associations) {
            multimap.putAll(a.getEntityClass(), a.getPropertyNames());
        }

        return multimap;
    }

    public Association(Class<?> entityClass, String... propertyNames) {
        this.entityClass = entityClass;
        // Copied into a HashSet, so duplicate names collapse and later changes to the argument
        // array have no effect.
        this.propertyNames = new HashSet<>(Arrays.asList(propertyNames));
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Set<String> getPropertyNames() {
        return Collections.unmodifiableSet(propertyNames);
    }

    public String toString() {
        // Prints the simple class name followed by the set, e.g. Order with "items" gives
        // Order[items].
        return entityClass.getSimpleName() + propertyNames;
    }
}
