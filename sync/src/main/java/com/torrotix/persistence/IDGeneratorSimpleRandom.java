package com.torrotix.persistence;

import java.util.UUID;

/**
 * An implementation that simply calls the <tt>java.util.UUID</tt> random ID
 * function.
 *
 * @see UUID#randomUUID()
 */
public class IDGeneratorSimpleRandom extends IDGenerator {

    /**
     * Holds no state; thread safety rests on UUID.randomUUID.
     */
    public UUID newID() {
        return UUID.randomUUID();
    }
}
