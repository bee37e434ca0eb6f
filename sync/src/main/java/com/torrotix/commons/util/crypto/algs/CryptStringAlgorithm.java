package com.torrotix.commons.util.crypto.algs;

import java.security.GeneralSecurityException;

/**
 * A way to encrypt strings. The encrypted text starts with the id and a colon, so that
 * CryptStringUtil can find the algorithm that decrypts it.
 */
public interface CryptStringAlgorithm {

    String getId();

    String encrypt(String value) throws GeneralSecurityException;

    String decrypt(String value) throws GeneralSecurityException;
}
