/*
 * Serializable callback that entities implement to act before being deleted.
 */
package com.torrotix.persistence;

import java.io.Serializable;

public interface PersistenceLifecycleHooks extends Serializable {

    public void onDelete();

}
