package com.torrotix.persistence.hibernate;

import org.hibernate.Session;

/**
 * Callback interface used to obtain a session.
 */

public interface SessionLookup {

    /**
     * Returns the Session callers should use. Whether it is new or shared is up to the
     * implementation.
     */
    public Session getSession();

}
