package com.torrotix.persistence;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An ID generator that works by encrypting a counter value, building a UUID
 * from this encryption.
 * <p>
 * Once instance of this class only supports generating <tt>2**64</tt> IDs
 * before the counter wraps around.
 * <p>
 * Instances of this class are thread-safe.
 */
public class IDGeneratorCryptoRandom extends IDGenerator {

    private static final String KEY_ALGO = "AES";

    private static final String CIPHER_ALGO = KEY_ALGO + "/ECB/NoPadding";

    /**
     * Fixed upper 64 bits of every encrypted counter block.
     */
    private static final long COUNTER_PREFIX = 6325086362282927577L;

    /**
     * Sixteen random bytes give an AES-128 key.
     */
    static byte[] getRandomSeed() {
        final byte[] seed = new byte[16];
        final SecureRandom r = new SecureRandom();
        r.nextBytes(seed);
        return seed;
    }

    /**
     * Encrypts the counter.
     */
    private final Cipher cipher;

    /**
     * The counter that gets encrypted by this class. Together with
     * {@link #COUNTER_PREFIX} it forms one 128 bit block.
     */
    private long counter;

    /**
     * Create a new crypto-random ID-generator, using a {@link SecureRandom}
     * instance to generate the encryption key.
     */
    public IDGeneratorCryptoRandom() {
        this(getRandomSeed());
    }

    /**
     * Create a new crypto-random ID-generator that uses the given seed as key.
     */
    public IDGeneratorCryptoRandom(byte[] seed) {
        super();
        // A bad key length surfaces here as an unchecked RuntimeException. The same seed yields
        // the same sequence of IDs.
        try {
            final SecretKeySpec key = new SecretKeySpec(seed, KEY_ALGO);
            this.cipher = Cipher.getInstance(CIPHER_ALGO);
            this.cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public synchronized UUID newID() {
        // Post-increment, so the first ID encrypts counter 0. The long wraps from Long.MAX_VALUE
        // to Long.MIN_VALUE, so inputs repeat only after 2**64 calls.
        final long n = this.counter++;
        // The 16-byte block is the fixed prefix followed by the counter, both big-endian.
        final byte[] input = toBytes(COUNTER_PREFIX, n);
        final byte[] output = this.cipher.update(input); // will not buffer, it is a single block
        return randomUUID(output);
    }
}
