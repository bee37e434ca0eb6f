package com.torrotix.persistence;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;

/**
 * Contract given to API users that export persistence services. Sub-interfaces can be more specific.
 */
public interface PersistenceService extends Serializable {

	/**
	 * Saves the <tt>e</tt> object as a new first-class persistent object. It
	 * returns the identifier generated for the actual instance that is created.
	 * 
	 * @param e
	 *            the transient <tt>Entity</tt> instance to persist
	 * @return the actual identifier for the instance that gets created
	 * @throws PersistenceException
	 *             if the input fails.
	 */
	public Serializable save(AbstractEntity<? extends Serializable> e) throws PersistenceException;
	
    /**
     * Saves the
     * <tt>e</tt> object as a new first-class
     * persistent object, or updates it if it is already persistent.
     * 
     * @param e
     *            the <tt>Entity</tt> instance to persist
     * @throws PersistenceException
     *             If the input fails
     */
    public void saveOrUpdate(AbstractEntity<? extends Serializable> e) throws PersistenceException; 
	
    /**
     * Given a persistent object, updates its persistent state to reflect 
     * the state of the transient object.
     * 
     * @param e the entity instance to update
     * @throws PersistenceException
     *             If the input fails
     */
    public void update(AbstractEntity<? extends Serializable> e) throws PersistenceException;
    
    /**
     * Unpersist the persisted instance.
     * 
     * @param e the entity instance to delete
     * @throws PersistenceException
     *             If the input fails
     */
    public void delete(AbstractEntity<? extends Serializable> e) throws PersistenceException;
    
    /**
     * Evict the given entity from the cache or persistent store.
     * 
     * @param e the entity instance to evict
     * @throws PersistenceException
     *             If the input fails
     */
    public void evict(AbstractEntity<? extends Serializable> e) throws PersistenceException;
    
    /**
     * Given a transient object, return a persistent object that uniquely 
     * represents the same row (same unique key).
     * 
     * @param e the entity to merge
     * @return the merged entity
     * @throws PersistenceException
     *             If the input fails
     */
    public AbstractEntity<? extends Serializable> merge(AbstractEntity<? extends Serializable> e) throws PersistenceException;
    
    /**
     * Given a persistent object, get the latest state freshly retrieved from
     * the persistent store.
     * 
     * @param e the entity to refresh
     * @throws PersistenceException
     *             If the input fails
     */
    public void refresh(AbstractEntity<? extends Serializable> e) throws PersistenceException;

    /**
     * Load the given entity from the cache or persistent store.
     * 
     * @param e the entity instance to refresh
     * @return fresh data from the persistence service
     * @throws PersistenceException
     *             If the input fails
     */
    public AbstractEntity<? extends Serializable> reload(AbstractEntity<? extends Serializable> e) throws PersistenceException;
}
