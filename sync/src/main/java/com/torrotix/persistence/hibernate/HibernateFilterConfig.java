package com.torrotix.persistence.hibernate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class maintains a set of enabled Hibernate filters.
 */
public class HibernateFilterConfig implements Iterable<HibernateFilter> {
    
    private static final Logger log = LoggerFactory.getLogger(HibernateFilterConfig.class);
    
    /**
     * The Set of Hibernate filters and parameters which are to be applied.
     */
    Set<HibernateFilter> hibernateFilters;
    

    /**
     * Creates a new HibernateFilterConfig with no enabled filters.
     *  
     */
    public HibernateFilterConfig() {
        super();
        // A HashSet with equality by filter name, so iteration order and the order of
        // getEnabledFilters are unspecified.
        hibernateFilters = new HashSet<HibernateFilter>();
    }
    
    /**
     * Clear out the enabled hibernate filters, but don't remove the actual HibernateFilterConfig 
     * instance.
     */
    public void reset() {
        // Same effect as disableAllFilters, but without the trace logging.
        hibernateFilters.clear();
    }
    
    /**
     * @return Returns a new list of the names of the filters enabled by this 
     * HibernateFilterConfig.
     * 
     * @see HibernateFilterConfig#enableFilter(String)
     * @see HibernateFilterConfig#disableFilter(String)
     */
    public List<String> getEnabledFilters() {
        // Returns a copy, so changing the list does not enable or disable anything.
        final List<String> filterNames = new ArrayList<String>(hibernateFilters.size());
        for (final HibernateFilter filter : hibernateFilters) {
            filterNames.add(filter.getName());
        }
        return filterNames;
    }
    
    /**
     * Disables the filter with the provided name.
     * 
     * @param filterName The name of the filter to disable.
     * 
     * @see HibernateFilterConfig#enableFilter(String)
     * @see HibernateFilterConfig#enableFilter(String, Map)
     * @see HibernateFilterConfig#getEnabledFilters()
     * @see HibernateFilter#pushParameter(String, Object)
     * @see HibernateFilter#popParameter(String)
     */
    public boolean disableFilter(final String filterName) {
        // Checked before logging so a null name never reaches the trace message.
        if (filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null.");
        }
        
        // The guard keeps the message from being built when trace logging is off.
        if (log.isTraceEnabled()) {
            final Thread currentThread = Thread.currentThread();
            final StringBuilder msg = new StringBuilder("Disabling hibernate filter '");
            msg.append(filterName); msg.append("' for Thread-");
            msg.append(currentThread.getId()); msg.append(':');
            msg.append(currentThread.getName()); msg.append('.');
            log.trace(msg.toString());
        }
        // A fresh instance finds the stored one because equality is by name. Returns false when
        // the filter was not enabled.
        return hibernateFilters.remove(new HibernateFilter(filterName));
    }
    
    /**
     * Disables all filters.
     * 
     * @see HibernateFilterConfig#enableFilter(String)
     * @see HibernateFilterConfig#enableFilter(String, Map)
     * @see HibernateFilterConfig#getEnabledFilters()
     */
    public void disableAllFilters() {
        if (log.isTraceEnabled()) {
            final Thread currentThread = Thread.currentThread();
            final StringBuilder msg = new StringBuilder("Disabling all hibernate filters for Thread-");
            msg.append(currentThread.getId()); msg.append(':');
            msg.append(currentThread.getName()); msg.append('.');
            log.trace(msg.toString());
        }
        hibernateFilters.clear();
    }
    
    /**
     * Enables the named filter.  Enabling a filter does not push any parameters to the filter.
     * Use HibernateFilter.pushParameter(String, Object) to add parameters to the filter.
     * 
     * @param filterName The non-null filter name to enable.
     * 
     * @return The HibernateFilter that was enabled.
     * 
     * @throws IllegalArgumentException if filterName is null.
     * 
     * @see HibernateFilterConfig#disableFilter(String)
     * @see HibernateFilterConfig#enableFilter(String, Map)
     * @see HibernateFilterConfig#getEnabledFilters()
     * @see HibernateFilter#pushParameter(String, Object)
     * @see HibernateFilter#popParameter(String)
     */
    public HibernateFilter enableFilter(final String filterName) {
        if (filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null.");
        }

        if (log.isTraceEnabled()) {
            final Thread currentThread = Thread.currentThread();
            final StringBuilder msg = new StringBuilder("Enabling filter '");
            msg.append(filterName); msg.append("' for Thread-");
            msg.append(currentThread.getId()); msg.append(':');
            msg.append(currentThread.getName()); msg.append('.');
            log.trace(msg.toString());
        }
        
        final HibernateFilter filter = new HibernateFilter(filterName);
        // A filter that is already enabled is kept and returned, so its parameters stay in use.
        if (!hibernateFilters.add(filter)) {
            return getFilter(filterName);
        }
        return filter;
    }
    
    /**
     * Enables the named filter and parameters.
     * 
     * @param filterName The non-null filter name to enable.
     * @param parameters A map of String keyed parameters and non-null arguments to be 
     * passed to the hibernate filter with the name filterName.
     * 
     * @return The HibernateFilter that was enabled.
     * 
     * @throws IllegalArgumentException if filterName is null.
     * 
     * @see HibernateFilterConfig#disableFilter(String)
     * @see HibernateFilterConfig#enableFilter(String)
     * @see HibernateFilterConfig#getEnabledFilters()
     * @see HibernateFilter#pushParameter(String, Object)
     * @see HibernateFilter#popParameter(String)
     */
    public HibernateFilter enableFilter(final String filterName, final Map<String, Object> parameters) {
        if (filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null.");
        }
        // The filter is enabled before any parameter is pushed. A null key or value in the map
        // throws IllegalArgumentException with the filter already enabled and earlier entries
        // already pushed.
        final HibernateFilter filter = enableFilter(filterName);
        
        // Push parameters
        if (parameters != null) {
            final Set<Entry<String, Object>> entrySet = parameters.entrySet();
            // On a filter that was already enabled, each value is pushed over the one it had.
            for (final Entry<String, Object> entry : entrySet) {
                filter.pushParameter(entry.getKey(), entry.getValue());
            }
        }
        
        return filter;
    }
    
    /**
     * Retrieves the HibernateFilter associated with the given filter name. 
     * 
     * @param filterName The non-null name of the filter to retrieve.
     * 
     * @return Returns the non-null HibernateFilter associated with the provided name
     * or null if there is no HibernateFilter associated with the given name.
     * 
     * @throws IllegalArgumentException if filterName is null.
     * 
     * @see HibernateFilterConfig#getEnabledFilters()
     */
    public HibernateFilter getFilter(final String filterName) {
        if (filterName == null) {
            throw new IllegalArgumentException("The parameter filterName must be non-null.");
        }
        HibernateFilter filter = null;
        
        // Linear scan by name that returns the instance held in the set.
        for (final HibernateFilter f : hibernateFilters) {
            if (filterName.equals(f.getName())) {
                filter = f;
                break;
            }
        }
        
        return filter;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Iterable#iterator()
     */
    @Override
    public Iterator<HibernateFilter> iterator() {
        // The iterator runs over the live set, so calling its remove disables a filter.
        return hibernateFilters.iterator();
    }
}
