package com.torrotix.air.vc;

import com.torrotix.air.vc.metadata.RecordMetadata;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Class modeling a so called versioned configuration transaction.
 * Interacts with a versioned configuration session and persistent data objects.
 * Backed by an underlying Hibernate transaction.
 * When one creates a Transaction having an active Hibernate transaction is MANDATORY.
 */
public class Transaction {
    
    private static final Logger log = Logger.getLogger(Transaction.class);
    
    private final Session session;
    
    /**
     * Commit number current when this transaction was created; passed as the baseline to both
     * writer.write and writer.delete.
     */
    private final long startCommit;
    
    private String comment;
    
    /**
     * Fails with a RuntimeException unless the repository's transaction manager reports an active
     * transaction. The comment starts empty, never null.
     */
    Transaction(Session session) {
        this.session = session;
        this.comment = "";
        
        if (!session.getRepository().getTxManager().isActive()) {
            throw new RuntimeException("Cannot create a versioned configuration transaction when there "
                                       + "is no hibernate transaction active.");
        }
        
        Repository guidoRepo = session.getRepository();
        startCommit = guidoRepo.getCurrentCommit();
    }
    
    /**
     * Returns null when there are no dirty or deleted persistents and no purged paths. On every
     * path, including failure, the comment is reset to empty and the session's transaction is
     * unbound.
     */
    public Commit commit(String username) {
        Repository repository = session.getRepository();
        PersistentWriter writer = new PersistentWriter(repository);
        
        Commit commit = null;
        
        Set<Persistent> dirtyPersistents = session.getDirtyPersistents();
        // used for pathDeleted of the commit
        Set<Persistent> deletedPersistents = session.getDirtyAndDeletedPersistents();
        List<String> purgedPaths = session.getPurgedPaths();
        
        try {
            if (dirtyPersistents.isEmpty() 
                    && deletedPersistents.isEmpty() 
                    && purgedPaths.isEmpty()) {
                // no need to commit if there is nothing to commit...
                return commit;
            }
            // mapping from persistent to it's string data
            Map<Persistent, String> dirtyPersistentToData = new HashMap<Persistent, String>();
            Map<Persistent, String> deletedPersistentToData = new HashMap<Persistent, String>();
            
            // first run interceptors
            for (Persistent persistent : dirtyPersistents) {
                if (log.isDebugEnabled()) {
                    log.debug("Running interceptors for " + persistent);
                }
                writer.runWriteInterceptors(persistent);
            }
            // now write the data for each modified persistent
            for (Persistent p : dirtyPersistents) {
                String data = getDataString(repository, p);
                dirtyPersistentToData.put(p, data);
            }
            // now write the data for the deleted persistents
            for (Persistent p : deletedPersistents) {
                String data = getDataString(repository, p);
                deletedPersistentToData.put(p, data);
            }
            
            
            // need to save any waiting changes to the db so they flush before acquiring a lock
            repository.getSession().getRepository().getTxManager().getSession().flush();

            long timeToAcquire = repository.acquireLock("CommitLock");
            
            if (log.isDebugEnabled()) {
                log.debug("Time to acquireLock: " + timeToAcquire);
            }
            
            // Read only once the lock is held: a current commit of 41 makes this commit 42.
            long nextCommit = repository.getCurrentCommit() + 1;
            commit = new Commit(nextCommit, username, getCurrentComment());
            // write the dirty persistents and those waiting to be written
            Map<Class<?>, List<Object>> possibleConflicts = writer.write(commit, dirtyPersistentToData, startCommit);

            // Dirty flags are cleared only after writer.write returns; if it throws, they stay
            // set.
            for (Persistent persistent : dirtyPersistents) {
                PersistenceData persistenceData = persistent.getPersistenceData();
                persistenceData.setDirty(false);
                
                commit.addPathModified(persistenceData.getPath());
                if (log.isDebugEnabled()) {
                    log.debug("Wrote persistent " + persistent + " to " + persistenceData.getPath());
                }
            }
            
            Map<Class<?>, List<Object>> toDelete = writer.delete(commit, deletedPersistentToData, startCommit);
            Map<Class<?>, List<Object>> toSaveMap = new HashMap<Class<?>, List<Object>>();
            // Only the map is copied. The lists are shared, so the addAll below also extends the
            // lists held by possibleConflicts.
            for (Class<?> key : possibleConflicts.keySet()) {
                toSaveMap.put(key, possibleConflicts.get(key));
            }
            
            // Delete results for a class already present are appended to that class's list rather
            // than replacing it.
            for (Class<?> key : toDelete.keySet()) {
                List<Object> cur = toSaveMap.get(key);
                if (cur == null) {
                    toSaveMap.put(key, toDelete.get(key));
                }
                else {
                    cur.addAll(toDelete.get(key));
                }
            }
            for (Persistent persistent : deletedPersistents) {
                PersistenceData persistenceData = persistent.getPersistenceData();
                commit.addPathDeleted(persistenceData.getPath());
            }
            
            // save the commit so we can insert PersistentRecords which are dependent on it
            repository.getTxManager().getSession().save(commit);
            
            // need to save PersistentRecord
            for (Object obj : toSaveMap.get(PersistentRecord.class)) {
                repository.getTxManager().getSession().save(obj);
            }
            
            // need to save RecordMetadata
            // these are generated based on the PersistentRecord just saved so we are sure FK constraints will be satisfied
            for (Object obj : toSaveMap.get(RecordMetadata.class)) {
                repository.getTxManager().getSession().save(obj);
            }
            
            // Saved after the records and metadata, ahead of every other class.
            for (Object obj : toSaveMap.get(LatestVersionEntry.class)) {
                repository.getTxManager().getSession().save(obj);
            }
            
            // now write other objects
            toSaveMap.remove(PersistentRecord.class);
            toSaveMap.remove(RecordMetadata.class);
            toSaveMap.remove(LatestVersionEntry.class);
            for (List<Object> objs : toSaveMap.values()) {
                for (Object obj : objs) {
                    repository.getTxManager().getSession().save(obj);
                }
            }
            
            // Purged paths are added to the commit only after the commit and its records have been
            // saved.
            createPurgeEntriesForCommit(commit, purgedPaths);
            
        }
        catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with their
            // message.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("Failed to commit transaction: " + e.getMessage(), e);
        }
        finally {
            setCurrentComment("");
            session.unbindTransaction();
        }
        

        return commit;
    }
    
    private void createPurgeEntriesForCommit(Commit commit, List<String> purgedPaths) {
        for (String path : purgedPaths) {
            commit.addPathPurged(path);
        }
    }
    
    /**
     * Serializes through the helper the registry returns for the persistent's runtime class, and
     * throws if there is none. The bytes are decoded as UTF-8.
     */
    private String getDataString(Repository repository, Persistent p) {
        VCHelperRegistry registry = repository.getHelperRegistry();
        VCHelper<Persistent> helper = registry.getHelper(p.getClass());
        
        if (helper == null) {
            throw new RuntimeException("No helper registered for class " + p.getClass());
        }
        
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            helper.write(p, output);
            
            output.close();
            return output.toString("UTF-8");
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to write persistent to a string", e);
        }
    }
    
    /**
     * Commits the transaction and then closes the session.
     * 
     * @param username the user doing the commit
     * @return Commit object of the repository for the new commit, or null if there was nothing to commit
     */
    public Commit commitAndEnd(String username) {
        Commit result;
        try {
            result = commit(username);
        }
        finally {
            // Runs even when commit throws, after commit's own cleanup has unbound the
            // transaction.
            session.close();
        }
        
        return result;
    }
    
    public boolean isActive() {
        return session.getRepository().getTxManager().isActive();
    }

    public String getCurrentComment() {
        return comment;
    }

    /**
     * A null is ignored and the previous comment is kept, so getCurrentComment never returns null.
     */
    public void setCurrentComment(String comment) {
        if (comment != null) {
            this.comment = comment;
        }
    }
}
