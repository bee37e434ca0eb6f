/*
 * Checks that HibernateFilterConfig keeps one HibernateFilter per name. Enabling an already
 * enabled name returns that same instance, and peekParameter then yields the most recently
 * supplied value.
 */
package com.torrotix.persistence.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class HibernateFilterConfigTest {

    @Test
    void enablingAnEnabledFilterPushesOntoTheEnabledOne() {
        HibernateFilterConfig config = new HibernateFilterConfig();
        HibernateFilter first = config.enableFilter("tenant", Collections.<String, Object>singletonMap("id", "a"));
        HibernateFilter second = config.enableFilter("tenant", Collections.<String, Object>singletonMap("id", "b"));

        assertSame(first, second);
        assertEquals("b", config.getFilter("tenant").peekParameter("id"));
    }
}
