/*
 * The result sent back for one work id: a status plus a description, which the shown code leaves
 * empty for success and started.
 */
package com.ibm.cloud.torrotix.sync.cloud;

public class WorkResult {
    public WorkStatus status;
    public String description;

    public WorkResult(WorkStatus status, String description) {
        this.status = status;
        this.description = description;
    }
}
