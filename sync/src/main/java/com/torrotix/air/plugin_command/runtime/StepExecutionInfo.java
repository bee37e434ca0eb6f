package com.torrotix.air.plugin_command.runtime;

import java.util.UUID;

/**
 * Identifies one run of a plug-in step in the runtime's log.
 */
public class StepExecutionInfo {
    private final UUID id;

    public StepExecutionInfo(UUID id) {
        this.id = id;
    }

    public UUID getId() {
        return id;
    }
}
