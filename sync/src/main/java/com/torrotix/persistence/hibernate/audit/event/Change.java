package com.torrotix.persistence.hibernate.audit.event;

import java.util.Collection;

import org.apache.commons.collections.CollectionUtils;

/**
 * Single object state change
 * 
 */
public class Change {
    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    /**
     * @param fieldName name of the field which was change
     * @param oldValue previous value
     * @param newValue new value
     */
    public Change(String fieldName, Object oldValue, Object newValue) {
        super();
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
    
    /**
     * @return the fieldName name of the field which was change
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * @return the oldValue previous value
     */
    public Object getOldValue() {
        return oldValue;
    }

    /**
     * @return the newValue new value
     */
    public Object getNewValue() {
        return newValue;
    }
    
    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Change of '" + getFieldName() + "' from '" + getOldValue() + "' to '" + getNewValue() + "'";
    }
    
    /** {@inheritDoc}
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Change) {
            Change change = (Change) obj;
            // The field name must be non-null. Both changes must also have the same pattern of
            // null and non-null old and new values; any mismatch is unequal.
            if (change.getFieldName().equals(this.getFieldName())) {
                // handle null values
                if (change.getOldValue() == null && this.getOldValue() == null
                        && change.getNewValue() == null && this.getNewValue() == null) {
                    result = true;
                }
                else if (change.getOldValue() != null && this.getOldValue() != null
                        && change.getNewValue() == null && this.getNewValue() == null) {
                    // Collection values are compared by elements and counts, ignoring order.
                    if (change.getOldValue() instanceof Collection<?>) {
                        result = CollectionUtils.isEqualCollection((Collection<?>)change.getOldValue(),
                                (Collection<?>)this.getOldValue());
                    }
                    else {
                        result = change.getOldValue().equals(this.getOldValue());
                    }
                }
                else if (change.getOldValue() == null && this.getOldValue() == null
                        && change.getNewValue() != null && this.getNewValue() != null) {
                   if (change.getNewValue() instanceof Collection<?>) {
                       result = CollectionUtils.isEqualCollection((Collection<?>)change.getNewValue(),
                               (Collection<?>)this.getNewValue());
                   }
                   else {
                       result = change.getNewValue().equals(this.getNewValue());
                   }
                 // non null check
                } else if (change.getOldValue() != null && this.getOldValue() != null
                        && change.getNewValue() != null && this.getNewValue() != null) {
                    if (change.getOldValue() instanceof Collection<?>) {
                        result = CollectionUtils.isEqualCollection((Collection<?>)change.getOldValue(),
                                (Collection<?>)this.getOldValue())
                                && CollectionUtils.isEqualCollection((Collection<?>)change.getNewValue(),
                                        (Collection<?>)this.getNewValue());  
                    }
                    else {
                        result = change.getOldValue().equals(this.getOldValue())
                                && change.getNewValue().equals(this.getNewValue());
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * {@inheritDoc}
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // For example, with old and new both non-null the result is (name hash * 31 + old hash) *
        // 31 + new hash. A null value contributes nothing. A collection hashes by its element
        // counts, since equals ignores its order.
        int hash = fieldName.hashCode();
        if (oldValue != null) {
            hash = hash * 31 + (oldValue instanceof Collection<?>
                    ? CollectionUtils.getCardinalityMap((Collection<?>) oldValue).hashCode() : oldValue.hashCode());
        }
        if (newValue != null) {
            hash = hash * 31 + (newValue instanceof Collection<?>
                    ? CollectionUtils.getCardinalityMap((Collection<?>) newValue).hashCode() : newValue.hashCode());
        }
        
        return hash;
    }
}
