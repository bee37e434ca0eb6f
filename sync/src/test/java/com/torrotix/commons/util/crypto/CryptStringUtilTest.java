/*
 * Exercises CryptStringUtil's static registry of Crypt1Alg algorithms. Each algorithm is built
 * from a current key name, a cipher transformation and a map of named AES keys. It is then
 * registered and set as default so that encrypt uses it. The test expects decrypt to find the key
 * recorded in the encrypted value. Values written under another key of the registered map
 * therefore still decrypt, while a key absent from that map fails.
 */
package com.torrotix.commons.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torrotix.commons.util.crypto.algs.Crypt1Alg;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

public class CryptStringUtilTest {

    /**
     * The JCE transformation is AES in CBC mode with PKCS#5 padding, and it is shared by every
     * Crypt1Alg here.
     */
    static final String AES = "AES/CBC/PKCS5Padding";

    static SecretKey newKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 128-bit key size is accepted by every standard Java crypto provider.
        generator.init(128);
        return generator.generateKey();
    }

    /**
     * Registers and sets as default an algorithm with a new key, as EncryptionConfiguration does.
     */
    public static Crypt1Alg useNewKey() throws GeneralSecurityException {
        Map<String, SecretKey> keys = new HashMap<>();
        // The map key "sync" must equal the current-key name passed to Crypt1Alg below.
        keys.put("sync", newKey());
        Crypt1Alg alg = new Crypt1Alg("sync", AES, keys);
        CryptStringUtil.registerCryptStringAlgorithm(alg);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(alg);
        return alg;
    }

    @Test
    void decryptsWithTheKeyTheValueNames() throws Exception {
        Map<String, SecretKey> keys = new HashMap<>();
        keys.put("old", newKey());
        keys.put("new", newKey());
        Crypt1Alg current = new Crypt1Alg("new", AES, keys);
        CryptStringUtil.registerCryptStringAlgorithm(current);
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(current);

        // The non-ASCII character checks that the text round-trips intact.
        String encrypted = CryptStringUtil.encrypt("s3cret é");
        assertFalse(encrypted.contains("s3cret"));
        assertEquals("s3cret é", CryptStringUtil.decrypt(encrypted));

        // This algorithm uses the same key map but writes with "old", so decrypting through the
        // "new" default must still locate that key.
        String byOldKey = new Crypt1Alg("old", AES, keys).encrypt("before");
        assertEquals("before", CryptStringUtil.decrypt(byOldKey));

        Map<String, SecretKey> otherStore = new HashMap<>();
        otherStore.put("gone", newKey());
        // The name "gone" is not in the registered algorithm's map.
        String byRemovedKey = new Crypt1Alg("gone", AES, otherStore).encrypt("lost");
        assertThrows(GeneralSecurityException.class, () -> CryptStringUtil.decrypt(byRemovedKey));
    }
}
