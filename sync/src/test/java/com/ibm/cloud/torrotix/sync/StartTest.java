/*
 * Checks that starting the shared service context leaves a sync id, a JCEKS keystore and the
 * plug-in repository folder in the storage dir, and that an unreadable keystore stops
 * EncryptionConfiguration from starting.
 */
package com.ibm.cloud.torrotix.sync;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest extends SyncTestBase {

    @Test
    void startCreatesTheStorage() throws Exception {
        assertTrue(storedProperties().getProperty("sync.id", "").length() > 0);
        assertTrue(new File(STORAGE_DIR, "keystore.jceks").isFile());
        assertTrue(new File(STORAGE_DIR, "plugins/repo").isDirectory());
    }

    @Test
    void aKeystoreThatCannotBeReadStopsTheStart() throws Exception {
        File keystore = new File(STORAGE_DIR, "broken.jceks");
        Files.writeString(keystore.toPath(), "not a keystore");
        // postConstruct is called directly, outside Spring, so its IllegalStateException reaches
        // the assertion unwrapped.
        EncryptionConfiguration encryption = new EncryptionConfiguration("JCEKS", keystore.getPath(), "pw", "sync-aes");
        assertThrows(IllegalStateException.class, encryption::postConstruct);
    }
}
