/*
 * Wraps a SessionFactory so that callers cannot open, close or publish sessions themselves. Every
 * openSession and openStatelessSession variant, close and getReference throws
 * UnsupportedOperationException. getCurrentSession returns the session that TxManager holds for
 * the calling thread, so it throws outside an active transaction. The metadata, statistics, cache,
 * eviction and filter methods pass straight through to the wrapped factory.
 */
package com.torrotix.persistence.hibernate;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.Reference;

import org.hibernate.Cache;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.TypeHelper;
import org.hibernate.classic.Session;
import org.hibernate.engine.FilterDefinition;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.metadata.CollectionMetadata;
import org.hibernate.stat.Statistics;

class TxManagerSessionFactoryGuard implements SessionFactory {
    /**
     * Declared because the SessionFactory interface is Serializable.
     */
    private static final long serialVersionUID = 1L;
    
    private final TxManager txman;
    /**
     * The wrapped factory. Methods here only read from it or evict through it; none asks it for a
     * session.
     */
    private final SessionFactory delegate;
    
    TxManagerSessionFactoryGuard(TxManager txman, SessionFactory delegate) {
        this.txman = txman;
        this.delegate = delegate;
    }

    /**
     * Binding through JNDI is refused, like every other way to reach sessions outside TxManager.
     */
    public Reference getReference() throws NamingException {
        throw new UnsupportedOperationException("Getting JNDI reference not supported");
    }

    public Session openSession() throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Interceptor interceptor) throws HibernateException {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session openSession(Connection connection, Interceptor interceptor) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public Session getCurrentSession() throws HibernateException {
        // Throws TxManager's RuntimeException when the thread has no active transaction. The
        // result is cast to the classic Session type that this method must return.
        return (Session) txman.getSession();
    }

    public StatelessSession openStatelessSession() {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    public StatelessSession openStatelessSession(Connection connection) {
        throw new UnsupportedOperationException("Directly creating session not permitted");
    }

    @SuppressWarnings("unchecked")
    public ClassMetadata getClassMetadata(Class clazz) {
        return delegate.getClassMetadata(clazz);
    }

    public ClassMetadata getClassMetadata(String entityName) {
        return delegate.getClassMetadata(entityName);
    }

    public CollectionMetadata getCollectionMetadata(String roleName) {
        return delegate.getCollectionMetadata(roleName);
    }

    public Map<String, ClassMetadata> getAllClassMetadata() {
        return delegate.getAllClassMetadata();
    }

    @SuppressWarnings("unchecked")
    public Map getAllCollectionMetadata() {
        return delegate.getAllCollectionMetadata();
    }

    public Statistics getStatistics() {
        return delegate.getStatistics();
    }

    public void close() throws HibernateException {
        // Closing is refused here. isClosed still reports the wrapped factory's state.
        throw new UnsupportedOperationException("Directly closing session factory not permitted");
    }

    public boolean isClosed() {
        return delegate.isClosed();
    }

    public Cache getCache() {
        return delegate.getCache();
    }

    public boolean containsFetchProfileDefinition(String name) {
        return delegate.containsFetchProfileDefinition(name);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public void evict(Class persistentClass, Serializable id) throws HibernateException {
        delegate.evict(persistentClass, id);
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    public void evict(Class persistentClass) throws HibernateException {
        delegate.evict(persistentClass);
    }

    @Deprecated
    public void evictCollection(String roleName, Serializable id) throws HibernateException {
        delegate.evictCollection(roleName, id);
    }

    @Deprecated
    public void evictCollection(String roleName) throws HibernateException {
        delegate.evictCollection(roleName);
    }

    @Deprecated
    public void evictEntity(String entityName, Serializable id) throws HibernateException {
        delegate.evictEntity(entityName, id);
    }

    @Deprecated
    public void evictEntity(String entityName) throws HibernateException {
        delegate.evictEntity(entityName);
    }

    @Deprecated
    public void evictQueries() throws HibernateException {
        delegate.evictQueries();
    }

    @Deprecated
    public void evictQueries(String cacheRegion) throws HibernateException {
        delegate.evictQueries(cacheRegion);
    }

    @SuppressWarnings("unchecked")
    public Set getDefinedFilterNames() {
        return delegate.getDefinedFilterNames();
    }

    public FilterDefinition getFilterDefinition(String filterName) throws HibernateException {
        return delegate.getFilterDefinition(filterName);
    }

    public TypeHelper getTypeHelper() {
        return delegate.getTypeHelper();
    }
}
