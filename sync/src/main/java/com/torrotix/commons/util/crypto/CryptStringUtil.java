package com.torrotix.commons.util.crypto;

import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;

import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Encrypts strings with the default algorithm, and decrypts them with the registered algorithm
 * whose id starts the encrypted text ("&lt;id&gt;:...").
 */
public class CryptStringUtil {

    private static final Map<String, CryptStringAlgorithm> algorithms = new ConcurrentHashMap<>();

    private static final CryptStringUtil defaultInstance = new CryptStringUtil();

    private volatile CryptStringAlgorithm defaultCryptAlg;

    /**
     * Replaces an algorithm registered before with the same id.
     */
    public static void registerCryptStringAlgorithm(CryptStringAlgorithm alg) {
        algorithms.put(alg.getId(), alg);
    }

    public static CryptStringUtil getDefaultInstance() {
        return defaultInstance;
    }

    public void setDefaultCryptAlg(CryptStringAlgorithm alg) {
        defaultCryptAlg = alg;
    }

    /**
     * Null stays null. Fails when no default algorithm is set.
     */
    public static String encrypt(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        CryptStringAlgorithm alg = defaultInstance.defaultCryptAlg;
        if (alg == null) {
            throw new GeneralSecurityException("No default encryption algorithm is set");
        }
        return alg.encrypt(value);
    }

    /**
     * Null stays null. Fails when no registered algorithm has the id the text starts with.
     */
    public static String decrypt(String value) throws GeneralSecurityException {
        if (value == null) {
            return null;
        }
        int end = value.indexOf(':');
        CryptStringAlgorithm alg = end < 0 ? null : algorithms.get(value.substring(0, end));
        if (alg == null) {
            throw new GeneralSecurityException("The value was not encrypted by a registered algorithm");
        }
        return alg.decrypt(value);
    }
}
