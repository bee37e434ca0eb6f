/*
 * started means accepted and queued; success and failed are outcomes.
 */
package com.ibm.cloud.torrotix.sync.cloud;

public enum WorkStatus {
    success,
    failed,
    started
}
