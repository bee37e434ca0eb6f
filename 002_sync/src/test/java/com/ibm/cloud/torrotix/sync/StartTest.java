package com.ibm.cloud.torrotix.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartTest extends SyncTestBase {

    @Test
    void startCreatesTheStorage() throws Exception {
        assertTrue(storedProperties().getProperty("sync.id", "").length() > 0);
        assertTrue(new File(STORAGE_DIR, "keystore.jceks").isFile());
        assertTrue(new File(STORAGE_DIR, "plugins/repo").isDirectory());
    }
}
