package com.torrotix.persistence.hibernate;

import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;

/**
 * This class represents a Hibernate filter and any parameters that go with
 * it.
 */
public class HibernateFilter {
     /**
     * The name of the filter. 
     */
    private String name;
    
    /**
     * Map of the Hibernate parameter names to filter values.
     */
    private Map<String, Stack<Object>> filterParameters = new HashMap<String, Stack<Object>>();


    /**
     * Contructor.
     * 
     * @param name The name of this filter. This filter name is the same as
     * the hibernate filter definition name.
     * 
     * @throws IllegalArgumentException if name is null.
     */
    public HibernateFilter(final String name) {
        // The name is fixed after construction because setName is private, and equals and hashCode
        // depend on it staying stable.
        super();
        setName(name);
    }

    /**
     * 
     * @return A new java.util.Map of non-null parameter values keyed by non-null
     * parameter names.
     * 
     * @see HibernateFilter#pushParameter(String, Object)
     * @see HibernateFilter#popParameter(String)
     */
    public Map<String, Object> getParameters() {
        // Reports only the top value of each parameter's stack. Names with an empty stack are left
        // out, because pushed values are never null.
        final Map<String, Object> parameters = new HashMap<String, Object>();
        
        final Set<Entry<String, Stack<Object>>> entrySet = filterParameters.entrySet();
        for (final Entry<String, Stack<Object>> entry : entrySet) {
            final String paramName = entry.getKey();
            final Object paramValue = peekParameter(paramName);
            if (paramValue != null) {
                parameters.put(paramName, paramValue);
            }
        }
        
        return parameters;
    }
    
    /**
     * Returns the value of the named filter parameter without removing it.
     * 
     * @param paramName The name of the parameter to be retrieved from the hibernate
     * filter.
     * 
     * @return Returns the value of the named filter parameter or null if no such parameter 
     * has been pushed.
     * 
     * @throws IllegalArgumentException if paramName is null.
     * 
     * @see HibernateFilter#pushParameter(String, Object)
     * @see HibernateFilter#popParameter(String)
     */
    public Object peekParameter(final String paramName) {
        if (paramName == null) {
            throw new IllegalArgumentException("The parameter paramName must be non-null.");
        }
        
        // An unknown name returns null without creating an entry.
        final Stack<Object> paramValues = filterParameters.get(paramName);
        if (paramValues == null) {
            return null;
        }
        
        // A stack emptied by popParameter stays in the map until the next pop, so an empty stack
        // also reports null here.
        Object oldValue = null;
        try {
            oldValue = paramValues.peek();
        }
        catch (EmptyStackException e) {
            oldValue = null;
        }
        
        return oldValue;
    }
    
    /**
     * Sets the value of the given filter parameter. 
     * 
     * @param paramName  The name of the parameter to be put into the 
     * hibernate filter.
     * @param paramValue The value of the parameter. 
     * 
     * @throws IllegalArgumentException if paramName or paramValue is null.
     * 
     * @see HibernateFilter#peekParameter(String)
     * @see HibernateFilter#popParameter(String)
     */
    public void pushParameter(final String paramName, final Object paramValue) {
        if (paramName == null) {
            throw new IllegalArgumentException("The parameter paramName must be non-null.");
        }
        
        // Null values are rejected so that null from peek or pop means there is no value.
        if (paramValue == null) {
            throw new IllegalArgumentException("The parameter paramValue must be non-null.");
        }
        
        // Pushing shadows the earlier value, and popping makes it the one peek returns again.
        Stack<Object> paramValues = filterParameters.get(paramName);
        if (paramValues == null) {
            paramValues = new Stack<Object>();
            filterParameters.put(paramName, paramValues);
        }
        paramValues.push(paramValue);
    }
    
    /**
     * Removes and returns the most recently pushed value of the named parameter.
     *  
     * @param paramName The name of the filter parameter that is to be removed
     * from this HibernateFilter.
     * 
     * @return Returns the popped parameter value, or null if no value was present. If the
     * parameter's stack is already empty, it is removed and null is returned.
     * 
     * @throws IllegalArgumentException if paramName is null.
     * 
     * @see HibernateFilter#peekParameter(String)
     * @see HibernateFilter#pushParameter(String, Object)
     */
    public Object popParameter(final String paramName) {
        if (paramName == null) {
            throw new IllegalArgumentException("The parameter paramName must be non-null.");
        }
                
        Object oldValue = null;
        final Stack<Object> paramValues = filterParameters.get(paramName);
        if (paramValues != null) {
            // Popping the last value leaves an empty stack in the map. Only a later pop on that
            // empty stack removes the entry.
            try {
                oldValue = paramValues.pop();
            }
            catch (final EmptyStackException e) {
                oldValue = null;

                // Remove the empty stack.
                filterParameters.remove(paramName);
            }
        }
        
        return oldValue;
    }

    /**
     * @return Returns the non-null name of the HibernateFilter.
     * 
     * @see HibernateFilter#setName(String)
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the HibernateFilter.
     * 
     * @param name The name of the HibernateFilter.
     * 
     * @throws IllegalArgumentException if name is null.
     * 
     * @see HibernateFilter#getName()
     */
    private void setName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("The parameter name must be non-null.");
        }

        this.name = name;
    }

    /**
     * used to compare two HibernateFilters.  The <code>getName</code>
     * methods are called on the two HibernateFilters and used to determine
     * equality.
     *
     * <i><b>NOTE:</b> If obj is null, this method will return <b>false</b>.
     * </i>
     * @param obj The object to be compared for equality.
     *
     * @return true if the two HibernateFilters are equal, false otherwise.
     */
    public boolean equals(final Object obj) {
        // Equality uses only the name, not the parameters. A set therefore holds at most one
        // filter per name, and a fresh instance with the same name finds the stored one.
        if (obj == null) {
            return false;
        }
        else if (this == obj) {
            return true;
        }
        else if (obj instanceof HibernateFilter) {
            return getName().equals(((HibernateFilter) obj).getName());
        }
        else {
            return false;
        }
    }

    /**
     * @return Returns a hash code based on the HibernateFilter name.
     */
    public int hashCode() {
        // Must stay consistent with equals, which compares names only.
        return getName().hashCode();
    }
}
