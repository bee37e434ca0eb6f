/*
 * Reads versioned persistent objects back from their stored XML records through Hibernate queries,
 * finding them by path and relative version, by path and commit, as the latest version, or by
 * metadata conditions. Each lookup ends in a restore step that parses the record's XML and picks
 * the helper registered under the root element name. That step then fills in the object's
 * persistence data (path, commit, version and version count) and passes the result to each
 * registered read interceptor. Restored records go into an Ehcache cache keyed by handle strings,
 * and the session's latest-version cache is updated when a record is the newest one; handle reads
 * try these caches before querying. Batch methods split path and handle lists into chunks so each
 * query stays bounded in size.
 */
package com.torrotix.air.vc;

import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.interceptors.ReadInterceptor;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.metadata.RecordMetadataCondition.MetadataComparison;
import com.torrotix.air.vc.xml.DocumentBuilderHelper;
import com.torrotix.air.vc.xml.XMLVCHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Helps read {@link Persistent PersistentS} from various types of {@link Handle Handles}.
 */
public class PersistentReader {
    private static final Logger log = Logger.getLogger(PersistentReader.class);
    
    /**
     * Upper bound on handles per OR-of-(path, version) query in getPersistentMapForHandles; for
     * example, 450 handles are queried as 200, 200 and 50.
     */
    private static final int ARBITRARY_MAX_DISJUNCTION_SIZE = 200;
    
    /**
     * Upper bound on paths per IN list in getVersionCountForPaths and
     * getLatestPersistentRecordsWithPaths; for example, 1200 paths run as three queries of 500,
     * 500 and 200.
     */
    private static final int MAX_QUERY_SIZE = 500;
    
    private Repository repository;
    /**
     * Looked up by name once at construction and may be null; every cache read and write below
     * checks for null and is skipped in that case.
     */
    private Cache readCache;
    /**
     * Trace level is sampled once in the constructor, so a later change to the logger level does
     * not change trace output from this instance.
     */
    private boolean isTraceEnabled;
    
    public PersistentReader(Repository repository) {
        this.repository = repository;
        this.readCache = CacheManager.getInstance().getCache("vcCache");
        isTraceEnabled = log.isTraceEnabled();
    }
    
    /**
     * Every query in this class runs on the session returned by the repository's transaction
     * manager.
     */
    private org.hibernate.Session getSession() {
        return repository.getTxManager().getSession();
    }

    /**
     * Returns the commit with the given id, or null when none exists; uniqueResult throws if more
     * than one row matches.
     */
    Commit readCommit(long id) {
        Criteria criteria = getSession().createCriteria(Commit.class);
        criteria.add(Restrictions.eq("id", id));
        return (Commit) criteria.uniqueResult();
    }

    List<Commit> readCommitsForPersistent(String path) {
        return readCommitsForPath(path);
    }

    /**
     * Returns each distinct commit that has a path entry starting with the given text, in
     * ascending id order. The argument is used as a like pattern with % appended, so 'a/b' also
     * matches entries under 'a/bc', and % or _ inside the path act as wildcards.
     */
    List<Commit> readCommitsForPath(String path) {
        org.hibernate.Session session =
                 repository.getTxManager().getSession();

        Query query = session.createQuery(
            "select distinct c " +
            "from  Commit c, CommitPathEntry e " +
            "where  e.commit = c " +
            " and e.path like :path " +
            " order by c.id");
        query.setParameter("path", path + "%");
        List<Commit> result = query.list();
        
        return result;
    }

    <T extends Persistent> Integer getVersionCountForPersistent(T persistent) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        return getVersionCountForPath(path);
    }
    
    Integer getVersionCountForPath(String path) {
        
        // Counts every record stored under the exact path, across all commits and including
        // deleted ones; a path with no records counts 0.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.setProjection(Projections.rowCount());
        Long longResult = (Long) criteria.uniqueResult();
        Integer result = longResult.intValue();
        
        if (result == null) {
            result = 0;
        }
        
        return result;
    }
    
    /**
     * @return a Map of paths -&gt; version counts
     */
    Map<String, Integer> getVersionCountForPaths(Set<String> recordPaths) {
        Map<String, Integer> result = new HashMap<String, Integer>();
        
        // Copied into a list so subList views can be taken without touching the caller's set.
        List<String> pathList = new ArrayList<String>(recordPaths);
        
        while (!pathList.isEmpty()) {
            // Query the paths in batches of at most MAX_QUERY_SIZE.
            int split = Math.min(pathList.size(), MAX_QUERY_SIZE);
            // The head batch is a view on the list, and the list is then narrowed to its tail; for
            // example, 1200 paths give batches of 500, 500 and 200, after which the list is empty
            // and the loop stops.
            List<String> subList = pathList.subList(0, split);
            pathList = pathList.subList(split, pathList.size());
            
            String queryString =
                    "select  " +
                    "  p.path, count(*) " +
                    " from   PersistentRecord p " +
                    " where    p.path in :path group by p.path";
            
            Query query = repository.getTxManager().getSession().createQuery(queryString);
            query.setParameterList("path", subList);
            
            // Each row holds a path and its count as a Long, which is narrowed to int.
            for (Object rawResult : query.list()) {
                Object[] rawResultArray = (Object[]) rawResult;
                String path = (String) rawResultArray[0];
                Integer count = ((Long) rawResultArray[1]).intValue();
                result.put(path, count);
            }
        }
        
        return result;
    }
    
    <T extends Persistent> Integer getVersionForCommit(T persistent, Long commit) {
        PersistenceData persistenceData = persistent.getPersistenceData();
        String path = persistenceData.getPath();
        
        return getVersionForCommit(commit, path);
    }
     
    /**
     * Counts the records for the path whose commit id is at most the given commit, which is the
     * number of versions that existed as of that commit; for example, records at commits 3, 7 and
     * 12 with commit 10 give 2.
     */
    Integer getVersionForCommit(Long commit, String path) {
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.setProjection(Projections.rowCount());
        Long longResult = (Long) criteria.uniqueResult();
        Integer result = longResult.intValue();
        
        if (result == null) {
            result = 0;
        }
        
        return result;
    }

    /**
     * 
     * @param partialPath prefix of the paths to match; a trailing % is appended for the like query
     * @return Map<Path : Version>
     */
    public Map<String, Integer> getLatestVersionsForPathLike(String partialPath) {
        // Maps each path to its latest relative version, taking both the path and the version from
        // the record joined through the latest-version entry. The path filter is a prefix match
        // because % is appended to partialPath.
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria = criteria.createAlias("record", "r");
        criteria.add(Restrictions.like("r.path", partialPath + "%"));
        criteria.setProjection(Projections.projectionList()
            .add(Property.forName("r.path"))
            .add(Property.forName("r.relativeVersion")));

        List<Object[]> data = criteria.list();
        
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (Object[] row : data) {
            Integer version = (Integer) row[1];
            String path = (String) row[0];
            result.put(path, version);
        }
        
        return result;
    }

    /**
     * @param excludeDeleted whether to exclude deleted or not 
     * @param conditions a list of {@link RecordMetadataCondition}. All of them must match
     * @return the matching {@link Persistent PersistentS}
     */
    List<Persistent> getLatestPersistentsWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) {
        // Null path means no path filter. Version counts are preloaded in one batched query, and
        // records that fail to restore are logged and left out, so the list can be shorter than
        // the number of matches.
        List<PersistentRecord> recordList = getLatestRecordForConditions(excludeDeleted, null, conditions);
        
        return new ArrayList<Persistent>(restore(recordList).values());
    }

    /**
     * 
     * @param excludeDeleted whether to exclude deleted or not 
     * @param conditions a list of {@link RecordMetadataCondition}. All of them must match
     * @return the only matching {@link Persistent}
     * @throws RuntimeException if found multiple {@link Persistent}
     * A null value may be returned.
     */
    Persistent getLatestPersistentWithAllMetadata(boolean excludeDeleted, RecordMetadataCondition... conditions) throws RuntimeException {
        // The check runs on the intersection over all conditions; with no conditions the list is
        // empty and null is returned.
        List<PersistentRecord> recordList = getLatestRecordForConditions(excludeDeleted, null, conditions);
        
        if (recordList.size() > 1) {
            throw new RuntimeException("Found multiple persistents when expecting only one.");
        }
        
        Persistent results = null;
        if (!recordList.isEmpty()) {
            // Restores with a separate count query for this one path; unlike the list variants, an
            // XML error here reaches the caller as a RuntimeException.
            results = restore(recordList.get(0), false);
        }
        
        return results;
    }

    /**
     * @param path path is matched with like, so it may not be literal
     * @param excludeDeleted whether to exclude deleted or not 
     * @param conditions a list of {@link RecordMetadataCondition}. All of them must match
     * @return the matching {@link Persistent PersistentS}
     */
    List<Persistent> getLatestPersistentsWithAllMetadataInPath(String path, boolean excludeDeleted, RecordMetadataCondition... conditions) {
        // Path goes to a like on the latest-version entry's path as given, with no wildcard
        // appended.
        List<PersistentRecord> recordList = getLatestRecordForConditions(excludeDeleted, path, conditions);
        return new ArrayList<Persistent>(restore(recordList).values());
    }

    /**
     * 
     * @param version specific version 
     * @param conditions a list of {@link RecordMetadataCondition}. Must be an AND condition
     * @return the first {@link Persistent}
     * A null value may be returned.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, RecordMetadataCondition... conditions) {
        Persistent result = null;
        // Null commit and path mean the record is chosen only by relative version and metadata.
        PersistentRecord record = getPersistentRecordForConditions(version, null, null, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }
    
    /**
     * 
     * @param version specific version 
     * @param path path is matched with like, so it may not be literal
     * @param conditions a list of {@link RecordMetadataCondition}. Must be an AND condition
     * @return the first {@link Persistent}
     * A null value may be returned.
     */
    Persistent getPersistentWithMetadataAndVersion(int version, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;
        // Same as the version-only form, but also filtered by a like on the record path.
        PersistentRecord record = getPersistentRecordForConditions(version, null, path, conditions);
        if (record != null) {
            result = restore(record);
        }

        return result;
    }

    /**
     * 
     * @param commit a specific commit
     * @param conditions a list of {@link RecordMetadataCondition}. Must be an AND condition
     * @return the first {@link Persistent}
     * A null value may be returned.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, RecordMetadataCondition ... conditions) {
        Persistent result = null;
        // Null version means the record is the newest matching one at or before the commit.
        PersistentRecord record = getPersistentRecordForConditions(null, commit, null, conditions);
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }

    /**
     * 
     * @param commit a specific commit
     * @param path path is matched with like, so it may not be literal
     * @param conditions a list of {@link RecordMetadataCondition}. Must be an AND condition
     * @return the first {@link Persistent}
     * A null value may be returned.
     */
    Persistent getPersistentWithMetadataAtCommit(long commit, String path, RecordMetadataCondition... conditions) {
        Persistent result = null;
        PersistentRecord record = getPersistentRecordForConditions(null, commit, path, conditions);
        
        if (record != null) {
            result = restore(record);
        }
        
        return result;
    }

    /**
     * Returns every stored version for the exact path, newest commit first. It restores with
     * skipVersionCount true, so each object reports its own relative version as its version count;
     * for example, version 2 of 5 reports a count of 2.
     */
    List<Persistent> getAllPersistentVersionsInPath(String path) {
        org.hibernate.Session session = repository.getTxManager().getSession();
    
        Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
        criteria.add(Restrictions.eq("path", path));
        criteria.createAlias("commit", "commit");
        criteria.addOrder(Order.desc("commit.id"));
        List<PersistentRecord> records = criteria.list();
        
        // Order is kept because restore returns a LinkedHashMap, whose values follow the input
        // order.
        return restoreAsList(records, true);
    }

    <T extends Persistent> T readPersistent(Class<T> clazz, String path) {
        Integer version = getVersionCountForPath(path);
    
        return (T) readPersistentForHandle(new Handle(path, version));
    }

    <T extends Persistent> T readPersistent(Class<T> clazz, String path, int version) {
        return (T) readPersistentForHandle(new Handle(path, version));
    }

    <T extends Persistent> T readPersistentForCommit(Class<T> clazz, String path, long commit) {
        // The long argument selects the commit form of Handle, so readPersistentForHandle takes
        // its commit branch rather than a version lookup.
        return (T) readPersistentForHandle(new Handle(path, commit));
    }
    
    @SuppressWarnings("unchecked")
    private <T extends Persistent> void runInterceptors(T result) {
        List<ReadInterceptor> readInterceptors = InterceptorRegistry.getInstance().getReadInterceptors();
    
        for (ReadInterceptor interceptor : readInterceptors) {
            interceptor.interceptRead(result);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPath(Class<T> clazz, String path, boolean includeDeleted) {
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.createCriteria("record", "pr");
        
        criteria.add(Restrictions.eq("pr.directory", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("pr.deleted", false));
        }
    
        criteria.setProjection(Projections.property("record"));
        
        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }
    
    /**
     * Paths are matched with like, so they are not literal.
     * @param clazz
     * @param path
     * @param includeDeleted whether to include deleted or not
     */
    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePath(Class<T> clazz, String path, boolean includeDeleted) {
        Criteria criteria = getSession().createCriteria(LatestVersionEntry.class);
        criteria.createCriteria("record", "pr");
        
        // No % is appended here, so callers must supply their own wildcards.
        criteria.add(Restrictions.like("pr.path", path));
        if (!includeDeleted) {
            criteria.add(Restrictions.eq("pr.deleted", false));
        }
    

        criteria.setProjection(Projections.property("record"));
        
        return getPersistentResultsFromObjectList(clazz, criteria.list());
    }

    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllInPathForCommit(Class<T> clazz, String path, Long commit) {
        org.hibernate.Session session = repository.getTxManager().getSession();
        
        Query query = session.createQuery("select pr " +
                " from PersistentRecord pr " +
                "where pr.directory = :path " +
                " and pr.commit.id = " +
                        "(select max(pr2.commit.id) " +
                        " from PersistentRecord pr2 " +
                        " where pr2.path = pr.path " +
                        " and pr2.commit.id <= :commit)" +
                "and pr.deleted = :false");
    
        query.setParameter("path", path);
        query.setParameter("commit", commit);
        query.setParameter("false", false);
    
        return getPersistentResultsFromObjectList(clazz, query.list());
    }

    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceTime(Class<T> clazz, String partialPath, Long time) {

        Criteria commitCriteria = repository.getTxManager().getSession().createCriteria(Commit.class)
                .add(Restrictions.gt("time", time))
                .setProjection(Projections.min("id"));

        Object commitCriteriaResult = commitCriteria.uniqueResult();
        if (commitCriteriaResult == null) {
            // No result means there are no commits in the database after the time specified.
            return new ArrayList<T>();
        }

        // The min projection is read as an Object and converted through its string form into a
        // Long.
        Long minCommitId = Long.parseLong(commitCriteriaResult.toString());

        return readAllLikePathSinceCommitInclusive(clazz, partialPath, minCommitId);
    }

    @SuppressWarnings("unchecked")
    <T extends Persistent> List<T> readAllLikePathSinceCommitInclusive(Class<T> clazz, String partialPath, Long commit) {

        Criteria criteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class, "lve");
        criteria.setProjection(Projections.property("lve.record"));
        criteria.createAlias("record", "r");
        criteria.add(Restrictions.ge("r.commit.id", commit));
        criteria.add(Restrictions.like("r.path", partialPath + "%"));

        List<PersistentRecord> queryResults = criteria.list();
        return new ArrayList<T>((Collection) restore(queryResults).values());
    }

    /**
     * The cache is tried first. On a miss, version -1 reads the latest-version entry, any other
     * version reads that exact relative version, and a handle with no version but a commit reads
     * the newest record at or before that commit. A handle with neither throws, but only after the
     * cache has missed.
     */
    Persistent readPersistentForHandle(Handle handle) {
        PersistentRecord record = attemptRestoreFromCache(handle);
    
        Persistent result = null;
        
        if (record == null) {
            String path = handle.getPath();
            int version = 0;
            Integer handleVersion = handle.getVersion();
            Long handleCommit = handle.getCommit();
            if (handleVersion != null) {
                if (handleVersion == -1) {
                    record = getPersistentRecordForLatest(path);
                } else {
                    version = handle.getVersion();
                    
                    record = getPersistentRecord(path, version);
                }
            } else if (handleCommit != null) {
                record = getPersistentRecordForCommit(path, handleCommit);
            } else {
                throw new IllegalArgumentException("Invalid handle: " + handle);
            }
        } else if (isTraceEnabled) {
            log.trace(String.format("Persistent with handle '%s' was restored from cache"
                , handle.toString()));
        }
    
        if (record != null) {
            // Even when the record came from the cache, this restore issues a count query for its
            // path.
            result = restore(record);
        } else if (isTraceEnabled) {
            log.trace(String.format("PersistentRecord found for handle '%s' was not found"
                , handle.toString()));
        }
        
        return result;
    }

    /**
     * Paths whose latest record is deleted or that have no latest entry produce nothing, so the
     * result can be shorter than paths.
     */
    public List<Persistent> readLatestWithPaths(List<String> paths, boolean skipVersionCount) {
        List<PersistentRecord> recordList = getLatestPersistentRecordsWithPaths(paths);
        return new ArrayList<Persistent>(restore(recordList, skipVersionCount).values());
    }

    /**
     * @return A Map of PersistentRecords -&gt; Persistents
     */
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records) {
        return restore(records, false);
    }
    
    /**
     * Collects into a HashSet, so input order is lost and persistents that are equal by their
     * equals method collapse into one.
     */
    private Collection<Persistent> restore(Collection<PersistentRecord> records, boolean skipVersionCount) {
        Collection<Persistent> result = new HashSet<Persistent>();
        
        ArrayList<PersistentRecord> recordsList = new ArrayList<PersistentRecord>(records);
        result.addAll(restore(recordsList, skipVersionCount).values());
        
        return result;
    }
    
    /**
     * Keeps input order because the map built by restore is a LinkedHashMap.
     */
    private List<Persistent> restoreAsList(List<PersistentRecord> records, boolean skipVersionCount) {
        List<Persistent> result = new ArrayList<Persistent>();
        
        result.addAll(restore(records, skipVersionCount).values());
        
        return result;
    }
    
    /**
     * Returns a map of PersistentRecords -&gt; Persistents
     * @param skipVersionCount if false, this will attempt to load version counts in a query to pre-cache counts
     */
    public Map<PersistentRecord, Persistent> restore(List<PersistentRecord> records, boolean skipVersionCount) {
        // Insertion order follows records, so callers taking values get the input order minus any
        // record that failed.
        Map<PersistentRecord, Persistent> result = new LinkedHashMap<PersistentRecord, Persistent>();

        Map<String, Integer> versionMap = new HashMap<String, Integer>();
        // One grouped count query per batch replaces a count query per record. A path missing from
        // the map, or any path when counts are skipped, restores with null, which falls back to
        // the record's relative version.
        if (!skipVersionCount) {
            Set<String> recordPaths = new HashSet<String>();
            for (PersistentRecord record : records) {
                recordPaths.add(record.getPath());
            }
            
            versionMap = getVersionCountForPaths(recordPaths);
        }
        
        for (PersistentRecord record : records) {
            // A failure on one record is logged and that record is left out, so the map can hold
            // fewer entries than records; SecurityException is only logged at debug level.
            try {
                result.put(record, restore(record, versionMap.get(record.getPath())));
            } catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("User does not have permission to load persistent record in path: '%s'.", record.getPath()), e);
                }
            } catch (Exception e) {
                // Catch all exceptions here. We don't want one bad piece of data to stop us from working with all of the other objects.
                log.error(String.format("Exception loading persistent record in path: '%s'.", record.getPath()), e);
            }
        }
        
        return result;
    }

    /**
     * Returns a {@link Persistent} corresponding to the specified record, restored by the helper
     * registered for the root element name of the stored XML.
     * @param skipVersionCount true uses the record's relative version as the
     * {@link PersistenceData#getVersionCount()} instead of querying the version count.
     */
    public Persistent restore(PersistentRecord record, boolean skipVersionCount) {
        // Either choice feeds restore(record, Integer), which also decides whether the record is
        // marked as the latest cached version.
        Integer versionCount;
        if (skipVersionCount) {
            versionCount = record.getRelativeVersion();
        } else {
            versionCount = getVersionCountForPath(record.getPath());
        }
        
        return restore(record, versionCount);
    }

    /**
     * Parses the stored data as UTF-8 XML and takes the document's first element child as the root
     * name that selects the helper. It then caches the record and copies record fields into the
     * result's persistence data. If no element child is found, the helper is looked up with a null
     * name.
     */
    private Persistent restore(PersistentRecord record, Integer versionCount) {
        String path = record.getPath();
        Integer version = record.getRelativeVersion();

        Persistent result = null;

        try {
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            String recData = record.getData();
            // Characters that XML forbids are replaced first so the parser does not reject the
            // stored data.
            recData = XMLVCHelper.replaceIllegalXmlChars(recData);
            ByteArrayInputStream stream = new ByteArrayInputStream(recData.getBytes("UTF-8"));
            Document document = builder.parse(stream);
            stream.close();
            
            String nodeName = null;
            NodeList list = document.getChildNodes();
            // Non-element children such as comments or processing instructions before the root
            // element are skipped.
            for (int i = 0; i < list.getLength(); i++) {
                if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    nodeName = list.item(i).getNodeName();
                    break;
                }
            }
            
            VCHelper<?> helper = repository.getHelperRegistry().getHelper(nodeName);
            result = (Persistent) helper.restore(document);
            if (result == null) {
                if (isTraceEnabled) {
                    log.trace(String.format("Restoring PersistentRecord '%s' returned a null Persistent!", record.toString()));
                }
            }
            
            // A missing or negative count falls back to the record's own version and never marks
            // it as latest. Otherwise the record is latest only when the count equals its version:
            // count 5 with version 5 updates the session's latest-version cache, while version 3
            // does not. The record is cached even when the helper returned null.
            if (versionCount == null || versionCount < 0) {
                versionCount = version;
                cache(record, false);
            } else {
                boolean latest = versionCount.equals(version);
                cache(record, latest);
            }
            
            // These values come from the record and are set after the helper has run, so they win
            // over anything the helper put there.
            if (result != null) {
                PersistenceData persistenceData = result.getPersistenceData();
                persistenceData.setPath(path);
                persistenceData.setCommit(record.getCommit());
                persistenceData.setRelativeVersion(version);
                persistenceData.setVersionCount(versionCount);
                persistenceData.internalSetDeleted(record.isDeleted());
            }
        } catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        } catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        } catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        
        // Interceptors run outside the try block, so exceptions they throw are not wrapped.
        if (result != null) {
            runInterceptors(result);
        }
        
        return result;
    }

    /**
     * Returns a {@link Persistent} corresponding to the specified record, restored by the helper
     * registered for the root element name of the stored XML.
     */
    public Persistent restore(PersistentRecord record) {
        // Always issues a count query for the record's path before restoring.
        return restore(record, getVersionCountForPath(record.getPath()));
    }
    
    public boolean persistentExistsUnderPath(String path) {
        boolean result = false;
        
        // Returns true when some latest-version entry's path starts with path and its record is
        // not deleted. MatchMode.START appends the wildcard, and at most one row is fetched, which
        // keeps uniqueResult from failing on several matches.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
        criteria.add(Restrictions.like("path", path, MatchMode.START));
        criteria.createAlias("record", "record");
        criteria.add(Restrictions.eq("record.deleted", false));
        
        criteria.setMaxResults(1);

        if (criteria.uniqueResult() != null) {
            result = true;
        }
        
        return result;
    }

    /**
     * Checks the latest non-deleted records whose path is like the provided path for one matching all the provided conditions.
     * 
     * @param path path is matched with like, so it may not be literal
     * @param conditions a list of {@link RecordMetadataCondition}. All of them must match
     * @return True if at least one record is found
     */
    public boolean doesPersistentWithMetadataExistInLikePath(String path, RecordMetadataCondition... conditions) {
        // Deleted records are always excluded here, since true is passed for excludeDeleted.
        List<PersistentRecord> existingObjects = getLatestRecordForConditions(true, path, conditions);

        return (existingObjects != null && existingObjects.size() > 0);
    }
    
    private PersistentRecord getPersistentRecord(String path, Integer version) {
        // Matches the exact path and relative version; uniqueResult throws if several records
        // share both.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.eq("relativeVersion", version));

        
        PersistentRecord result = (PersistentRecord) criteria.uniqueResult();
        if (result == null) {
            if (isTraceEnabled) {
                log.trace(String.format("No Persistent record found in "
                        + "vc_persistent_record found with path '%s'"
                        + " and version '%d'", path, version));
            }
        }
        
        return result;
    }
    
    private PersistentRecord getPersistentRecordForCommit(String path, Long commit) {
        // Descending commit id with one row gives the newest record at or before the commit; for
        // example, records at commits 2, 5 and 9 with commit 7 give the commit-5 record.
        Criteria criteria = repository.getTxManager().getSession().createCriteria(PersistentRecord.class);
        criteria.add(Restrictions.eq("path", path));
        criteria.add(Restrictions.le("commit.id", commit));
        criteria.addOrder(Order.desc("commit.id"));
        criteria.setMaxResults(1);
        
        PersistentRecord record = (PersistentRecord) criteria.uniqueResult();

        if (record == null && isTraceEnabled) {
            log.trace(String.format("No persistent with path '%s' and commit '%d' found", path, commit));
        }
        
        return record;
    }

    /**
     * Returns the <strong>most recent (latest) version</strong> of a persistent under the given path,
     * as recorded in its {@link LatestVersionEntry}.
     * @param path the path to read the most recent version from
     * @return the latest version of the persistent
     */
    private PersistentRecord getPersistentRecordForLatest(String path) {
        PersistentRecord result = null;
    
        if (isTraceEnabled) {
            log.trace(String.format("Restoring Persistent from " +
                "LatestVersionEntry with path '%s'", path));
        }
        
        // The entry's own path column is matched exactly, unlike the like-based lookups;
        // uniqueResult throws if two entries share the path.
        Criteria versionCriteria = repository.getTxManager().getSession().createCriteria(LatestVersionEntry.class);
        versionCriteria.add(Restrictions.eq("path", path));
        LatestVersionEntry versionEntry = (LatestVersionEntry) versionCriteria.uniqueResult();
    
        if (versionEntry != null) {
            result = versionEntry.getPersistentRecord();
        } else if (isTraceEnabled) {
            log.trace(String.format("No Persistent found in LatestVersionEntry with path '%s'", path));
        }
        
        return result;
    }

    /**
     * A Map of Handles -> Persistent.
     * The set of keys of the result will have the same set of versions as the input Handles.
     * This will break the content of the handle into sub groups for querying, reading and restoring.
     * @param handles List of Handles.
     */
    public Map<Handle, Persistent> getPersistentMapForHandles(List<Handle> handles, boolean skipVersionCount) {
        // Handles found in the cache restore with their relative version as version count, with no
        // count query. Handles without a version are read one at a time, version -1 handles are
        // batched through readLatestWithPaths, and other versions are batched in OR queries of up
        // to 200 pairs. Results from the batched reads are keyed by handles built again from the
        // restored persistents, not by the input objects.
        List<String> latestPaths = new ArrayList<String>();
        List<Handle> specificVersionHandles = new ArrayList<Handle>();
        
        Map<Handle, Persistent> result = new HashMap<Handle, Persistent>();

        for (Handle handle : handles) {
            PersistentRecord r = attemptRestoreFromCache(handle);
            if (r != null) {
                result.put(handle, restore(r, true));
            } else {
                // A handle with a null version is read on its own. If it also has no commit,
                // readPersistentForHandle throws IllegalArgumentException once its cache lookup
                // misses.
                if (handle.getVersion() == null) {
                    // A handle of a path and commit is read on its own.
                    Persistent persistent = readPersistentForHandle(handle);
                    if (persistent != null) {
                        result.put(handle, persistent);
                    }
                } else if (handle.getVersion() == -1) {
                    latestPaths.add(handle.getPath());
                } else {
                    specificVersionHandles.add(handle);
                }
            }
        }
        
        List<Persistent> latestPersistents = readLatestWithPaths(latestPaths, skipVersionCount);

        
        List<PersistentRecord> specificPersistentRecords = new ArrayList<PersistentRecord>(specificVersionHandles.size());
        // Taken before the loop narrows the list, so the debug message reports the original count.
        int specificHandleCount = specificVersionHandles.size();
        while (specificVersionHandles.size() > 0) {
            int split = Math.min(specificVersionHandles.size(), ARBITRARY_MAX_DISJUNCTION_SIZE);
            List<Handle> handleSubList = specificVersionHandles.subList(0, split);
            // The processed head is a view, and the list is narrowed to its tail until it is
            // empty.
            specificVersionHandles = specificVersionHandles.subList(split, specificVersionHandles.size());
            
            specificPersistentRecords.addAll(getRecordsFromSublist(handleSubList));
        }
        
        
        if (log.isDebugEnabled()) {
            log.debug(String.format("Restored %d records from a list of %d paths", latestPersistents.size(), latestPaths.size()));
            log.debug(String.format("Restored %d records from a list of %d handles", specificPersistentRecords.size(), specificHandleCount));
        }
        
        // Latest persistents that failed to restore are missing from the list, so their handles
        // get no entry.
        for (Persistent p : latestPersistents) {
            result.put(new Handle(p.getPersistenceData().getPath(), -1), p);
        }
        
        Collection<Persistent> specificPersistents = restore(specificPersistentRecords, skipVersionCount).values();
        
        for (Persistent p : specificPersistents) {
            result.put(new Handle(p), p);
        }
        
        return result;
    }

    private List<PersistentRecord> getRecordsFromSublist(List<Handle> handleSubList) {
        // Builds one OR of (path = p and relativeVersion = v) pairs for the batch. A -1 version
        // throws because latest handles are routed to readLatestWithPaths instead.
        Criteria criteria = getSession().createCriteria(PersistentRecord.class);

        Disjunction disjunction = Restrictions.disjunction();
        for (Handle h : handleSubList) {
            String path = h.getPath();
            int relativeVersion = h.getVersion();

            if (relativeVersion == -1) {
                throw new IllegalArgumentException("Relative version must be a positive #");
            }

            disjunction.add(Restrictions.and(Restrictions.eq("path", path), Restrictions.eq("relativeVersion", relativeVersion)));
        }
        criteria.add(disjunction);
        
        return criteria.list();
    }

    private List<PersistentRecord> getLatestPersistentRecordsWithPaths(List<String> paths) {
        // Joins each latest-version entry to its record and keeps the non-deleted ones, in batches
        // of up to 500 paths. Each batch is copied so the bound parameter list is a separate list
        // rather than a view, and the caller's list is not modified.
        List<PersistentRecord> result = new ArrayList<PersistentRecord>();
        
        while (paths.size() > 0) {
            int split = Math.min(paths.size(), MAX_QUERY_SIZE);
            List<String> pathSubList = new ArrayList<String>(paths.subList(0, split));
            paths = paths.subList(split, paths.size());

            String queryString =
                    "select r " + 
                    " from  LatestVersionEntry as l " +
                    "   inner join l.record as r " +
                    " where    r.deleted='N' " +
                    "   and l.path in :paths";
                                                        
            Query query = getSession().createQuery(queryString);
            query.setParameterList("paths", pathSubList);
            result.addAll(query.list());
        }
        
        return result;
    }

    private PersistentRecord attemptRestoreFromCache(Handle handle) {
        // For a version -1 handle, the session's cached latest version replaces -1 so the cache
        // key names a concrete version; other handles, commit handles included, are looked up
        // under their own string form. Returns null on a miss, when no latest version is cached
        // and none is stored under the -1 key, or when readCache is null.
        PersistentRecord result = null;
        
        if (handle.getVersion() != null && handle.getVersion() == -1) {
            Integer cachedLatestVersion = repository.getSession().getCachedLatestVersion(handle.getPath());
            if (cachedLatestVersion != null) {
                if (isTraceEnabled) {
                    log.trace(String.format("Found cachedLatestVersion for path '%s'",
                        handle.getPath()));
                }
                handle = new Handle(handle.getPath(), cachedLatestVersion);
            } else if (isTraceEnabled) {
                log.trace(String.format("No cached latest version for persistent with path '%s'", handle.getPath()));
            }
        } else if (isTraceEnabled) {
            if (handle.getVersion() == null) {
                log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is null",
                    handle.toString()));
            } else {
                log.trace(String.format("Failed to restore persistent with handle '%s' from cache as version is not -1",
                    handle.toString()));
            }
        }
        
        if (readCache != null) {
            Element element = readCache.get(handle.toString());
            if (element != null) {
                result = (PersistentRecord) element.getValue();
            } else if (isTraceEnabled) {
                log.trace(String.format("Nothing returned from readCache for handle '%s'", handle.toString()));
            }
        } else if (isTraceEnabled) {
            log.trace("readCache is null");
        }
        
        return result;
    }

    protected void cache(PersistentRecord p, boolean latestVersion) {
        // Stores the record under two keys, its path-and-version handle and its path-and-commit
        // handle, so later reads in either form can hit.
        if (readCache != null) {
            String path = p.getPath();
            int relativeVersion = p.getRelativeVersion();
            long commit = p.getCommitNumber();
            
            Handle handle = new Handle(path, relativeVersion);
            readCache.put(new Element(handle.toString(), p));
            
            Handle commitHandle = new Handle(path, commit);
            readCache.put(new Element(commitHandle.toString(), p));
            
            // Recording the latest version in the session lets a later version -1 handle resolve
            // to the path-and-version key stored above.
            if (latestVersion) {
                if (isTraceEnabled) {
                    log.trace(String.format("Caching new latest version '%d' of persist with path '%s'", relativeVersion, path));
                }
                repository.getSession().cacheLatestVersion(path, relativeVersion);
            }
        } else if (isTraceEnabled) {
            log.trace("readCache is null");
        }
    }

    private List<PersistentRecord> getLatestRecordForConditions(boolean excludeDeleted, String path,
            RecordMetadataCondition... conditions) {
        org.hibernate.Session session = repository.getTxManager().getSession();

        Set<PersistentRecord> records = new HashSet<PersistentRecord>();
        boolean first = true;
        for (RecordMetadataCondition condition : conditions) {
            String queryString = "select r " + 
                                    "from LatestVersionEntry as l " +
                                    " inner join l.record as r " +
                                    " left outer join r.commit " +
                                    " inner join r.metadataList m" +
                                    " where ";
        
            // Parameters are collected in order alongside the query text and bound as strings
            // afterwards, including the deleted flag value N.
            Map<String, String> paramMap = new LinkedHashMap<String, String>();
            
            queryString += " m.key = :key ";
            paramMap.put("key", condition.getKey());
    
            queryString += " and m.metadataGeneratorName = :metadataGeneratorName ";
            paramMap.put("metadataGeneratorName", condition.getGeneratorName());
            
            if (excludeDeleted) {
                queryString += " and r.deleted=:deleted ";
                paramMap.put("deleted", "N");
            }
            
            if (path != null) {
                // Path is used as given in a like, with no wildcard appended.
                queryString += " and l.path like :path ";
                paramMap.put("path", path);
            }
            
            // A comparison other than EQ, LIKE or ILIKE adds no value restriction, so only the key
            // and generator name are matched.
            if (condition.getComparison() == MetadataComparison.EQ) {
                queryString += " and m.value = :value";
                paramMap.put("value", condition.getValue());
            } else if (condition.getComparison() == MetadataComparison.LIKE) {
                queryString += " and m.value like :value";
                paramMap.put("value", condition.getValue());
            } else if (condition.getComparison() == MetadataComparison.ILIKE) {
                queryString += " and m.value ilike :value";
                paramMap.put("value", condition.getValue());
            }
            Query query = session.createQuery(queryString);
            
            for (String key : paramMap.keySet()) {
                query.setString(key, paramMap.get(key));
            }

            if (first) {
                records.addAll(query.list());
                first = false;
            } else {
                // retainAll keeps only records found by both queries; once the set is empty, later
                // conditions cannot add records back.
                records.retainAll(query.list());
            }
        }
        
        return new ArrayList<PersistentRecord>(records);
    }

    private PersistentRecord getPersistentRecordForConditions(Integer version, Long commit, String path,
            RecordMetadataCondition... conditions) {
        PersistentRecord result = null;
        
        org.hibernate.Session session = repository.getTxManager().getSession();
        
        boolean first = true;
        Set<PersistentRecord> records = new HashSet<PersistentRecord>();
        for (RecordMetadataCondition condition : conditions) {
            Criteria criteria = session.createCriteria(PersistentRecord.class, "record");
            if (version != null) {
                criteria.add(Restrictions.eq("relativeVersion", version));
            }
            
            if (commit != null) {
                criteria.add(Restrictions.le("commit.id", commit));
            }
            
            if (path != null) {
                criteria.add(Restrictions.like("path", path));
            }

            criteria.addOrder(Order.desc("commit.id"));
            criteria.setMaxResults(1);
            
            // The subcriteria joins metadataList, so the key, generator name and value
            // restrictions apply to the joined metadata rows of each record.
            Criteria metadataCriteria = criteria.createCriteria("record.metadataList");
            metadataCriteria.add(Restrictions.eq("key", condition.getKey()));
            metadataCriteria.add(Restrictions.eq("metadataGeneratorName", condition.getGeneratorName()));
            if (condition.getComparison() == MetadataComparison.EQ) {
                metadataCriteria.add(Restrictions.eq("value", condition.getValue()));
            } else if (condition.getComparison() == MetadataComparison.LIKE) {
                metadataCriteria.add(Restrictions.like("value", condition.getValue()));
            } else if (condition.getComparison() == MetadataComparison.ILIKE) {
                metadataCriteria.add(Restrictions.ilike("value", condition.getValue()));
            }

            if (first) {
                records.addAll(criteria.list());
                first = false;
            } else {
                records.retainAll(criteria.list());
            }
        }
        
        if (records.size() > 1) {
            throw new RuntimeException("Found multiple persistents when expecting only one.");
        } else if (records.size() == 1) {
            result = new ArrayList<PersistentRecord>(records).get(0);
        }
        
        return result;
    }

    /**
     * Casts each raw row to PersistentRecord, so a row of another type throws ClassCastException.
     * clazz only types the returned list, and the restored objects are not checked against it.
     * Records that fail to restore are left out.
     */
    private <T extends Persistent> List<T> getPersistentResultsFromObjectList(Class<T> clazz, List<Object> rawObjects) {
        List<PersistentRecord> records = new ArrayList<PersistentRecord>();
    
        for (Object rawResult : rawObjects) {
            PersistentRecord record = (PersistentRecord) rawResult;
            records.add(record);
        }
        
        return new ArrayList<T>((Collection) restore(records).values());
    }
}
