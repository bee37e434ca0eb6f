/*
 * Checks that Change equality and hashing ignore element order in the third constructor argument.
 * Two changes that differ only in that order are expected to collapse into one HashSet entry.
 */
package com.torrotix.persistence.hibernate.audit.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChangeTest {

    @Test
    void changesOfListsInAnotherOrderAreOneInASet() {
        Change ab = new Change("tags", Arrays.asList("x"), Arrays.asList("a", "b"));
        Change ba = new Change("tags", Arrays.asList("x"), Arrays.asList("b", "a"));
        Set<Change> changes = new HashSet<Change>(Arrays.asList(ab, ba));

        assertEquals(ab, ba);
        assertEquals(1, changes.size());
    }
}
