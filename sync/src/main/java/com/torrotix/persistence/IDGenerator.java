package com.torrotix.persistence;

import java.util.UUID;

/**
 * Abstract base class for generating IDs.
 * <p>
 * {@link #createID()} is essentially <tt>getInstance().newID()</tt>; when no
 * instance has been configured via {@link #setInstance(IDGenerator)}, an
 * {@link IDGeneratorSimpleRandom} is installed and used.
 */
public abstract class IDGenerator {

    /**
     * The currently configured ID-generator instance.
     */
    private static IDGenerator instance;

    /**
     * Synchronized access to the currently configured ID-generator instance.
     *
     * @return The configured instance, or null if none has been set.
     */
    public static synchronized IDGenerator getInstance() {
        return instance;
    }

    /**
     * Synchronized access to the currently configured ID-generator instance.
     */
    public static synchronized void setInstance(IDGenerator newInstance) {
        instance = newInstance;
    }

    /**
     * Installs the default under the class lock so concurrent first callers end up sharing one
     * instance; the nested synchronized calls reenter the same monitor.
     */
    public static UUID createID() {
        IDGenerator g;
        synchronized (IDGenerator.class) {
            g = getInstance();
            if (g == null) {
                g = new IDGeneratorSimpleRandom();
                setInstance(g);
            }
        }

        // Runs outside the class lock, so each generator handles its own thread safety.
        return g.newID();
    }

    /**
     * Fills the 16 byte array with the bytes of the long integers.
     * <p>
     * The first 8 bytes of the array contain the bytes of <tt>hi</tt>, and the
     * last 8 bytes the bytes of <tt>lo</tt>.
     *
     * @param hi The value that gets the first 8 bytes of the returned value.
     * @param lo The value that gets the last 8 bytes of the returned value.
     * @return A new byte array that has 2 longs encoded in it.
     */
    static byte[] toBytes(long hi, long lo) {
        // Big-endian: hi = 0x0102030405060708 puts bytes 01 through 08 in slots 0 to 7, and lo
        // fills slots 8 to 15 the same way.
        final byte[] ret = new byte[16];
        for (int i = 7; i >= 0; i--) {
            ret[i] = (byte) hi;
            hi >>>= 8;
        }
        for (int i = 15; i >= 8; i--) {
            ret[i] = (byte) lo;
            lo >>>= 8;
        }
        return ret;
    }

    /**
     * Overwrites bytes 6 and 8 of the given array in place, and the array needs at least 16 bytes.
     * For example, byte 6 of 0xAB becomes 0x4B.
     */
    static UUID randomUUID(byte[] randomBytes) {
        randomBytes[6] &= 0x0f; /* clear version */
        randomBytes[6] |= 0x40; /* set to version 4 */
        randomBytes[8] &= 0x3f; /* clear variant */
        randomBytes[8] |= 0x80; /* set to IETF variant */

        // convert byte array to long array
        long msb = 0;
        long lsb = 0;
        for (int i = 0; i < 8; i++) {
            msb = (msb << 8) | (randomBytes[i] & 0xff);
        }
        for (int i = 8; i < 16; i++) {
            lsb = (lsb << 8) | (randomBytes[i] & 0xff);
        }

        return new UUID(msb, lsb);
    }

    /**
     * Call this to get a new random ID.
     *
     * @return Never null.
     */
    public abstract UUID newID();
}
