package com.torrotix.shell.impersonation;

/**
 * Identifies the user a step runs as. The sync service runs steps as itself and passes none, so
 * the type carries nothing.
 */
public class ImpersonationToken {
}
