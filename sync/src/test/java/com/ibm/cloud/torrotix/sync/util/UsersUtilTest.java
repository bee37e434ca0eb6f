/*
 * patternsToRegex turns a list of user patterns, split on commas or newlines and using * as a
 * wildcard, into one regex. isUserAllowed admits the registrar and every user that matches it.
 */
package com.ibm.cloud.torrotix.sync.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UsersUtilTest {

    @Test
    void registrarAndMatchingUsersAreAllowed() {
        String users = UsersUtil.patternsToRegex("*@example.com,alice\nbob.smith");
        // The registrar is allowed even though no pattern matches that name.
        assertTrue(UsersUtil.isUserAllowed("root@corp", "root@corp", users));
        assertTrue(UsersUtil.isUserAllowed("carol@example.com", "root@corp", users));
        assertTrue(UsersUtil.isUserAllowed("bob.smith", "root@corp", users));
        // The dot in bob.smith is literal, not a regex any-character.
        assertFalse(UsersUtil.isUserAllowed("bobxsmith", "root@corp", users));
        // The match must cover the whole name, so a trailing suffix fails.
        assertFalse(UsersUtil.isUserAllowed("carol@example.com.evil", "root@corp", users));
        // Spaces after a comma are trimmed from each pattern.
        assertTrue(UsersUtil.isUserAllowed("carol@example.com", "root@corp", UsersUtil.patternsToRegex("alice, *@example.com")));

        // A blank list admits no one but the registrar, and a null list still admits the
        // registrar.
        assertFalse(UsersUtil.isUserAllowed("alice", "root@corp", UsersUtil.patternsToRegex("  ")));
        assertTrue(UsersUtil.isUserAllowed("root@corp", "root@corp", UsersUtil.patternsToRegex(null)));
    }
}
