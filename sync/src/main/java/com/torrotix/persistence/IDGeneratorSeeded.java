package com.torrotix.persistence;

import java.util.UUID;

/**
 * Some generators can be seeded.
 */
public interface IDGeneratorSeeded {

    /**
     * Afterwards, this generator creates only deterministic pseudo-random IDs,
     * based on the given seed.
     *
     * @param seed May not be null.
     */
    void setSeed(UUID seed);

    /**
     * Cancels the effect of a previous call to
     * {@link #setSeed(UUID)}.
     */
    void reset();
}
