package com.torrotix.persistence.hibernate.audit;

/**
 * Helper to identify who made changes in the system
 *
 */
public interface IAgentHelper {
    /**
     * @return audit agent instance which is responsible for the Entity CRUD
     */
    public Object getAgent();
}
