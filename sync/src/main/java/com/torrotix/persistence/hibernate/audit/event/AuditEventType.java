package com.torrotix.persistence.hibernate.audit.event;

/**
 * Type of audit event
 * @see com.torrotix.persistence.hibernate.audit.AuditLogInterceptorAndListener
 * 
 */
public enum AuditEventType {

    /**
     * when new Entity was created/inserted
     */
    CREATE,

    /**
     * when Entity was updated
     */
    UPDATE,

    /**
     * when Entity was deleted
     */
    DELETE,
    
}
