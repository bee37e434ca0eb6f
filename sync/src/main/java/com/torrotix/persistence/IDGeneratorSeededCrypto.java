package com.torrotix.persistence;

import java.util.UUID;

/**
 * Seeded ID generator that uses {@link IDGeneratorCryptoRandom}s.
 * This is not very efficient, but it's deterministic.
 */
public class IDGeneratorSeededCrypto extends IDGenerator implements IDGeneratorSeeded {

    /**
     * Dummy inner randomizer, initialized with a seed-free
     * {@link IDGeneratorSimpleRandom}.
     */
    private final ThreadLocal<IDGenerator> state = new ThreadLocal<IDGenerator>() {
        @Override
        protected IDGenerator initialValue() {
            return new IDGeneratorSimpleRandom();
        }
    };

    @Override
    public void setSeed(UUID seed) {
        // A null seed throws here. Each call restarts the counter at 0, so reseeding with the same
        // UUID repeats its IDs.
        final long hi = seed.getMostSignificantBits();
        final long lo = seed.getLeastSignificantBits();
        final byte[] seedBytes = toBytes(hi, lo);
        this.state.set(new IDGeneratorCryptoRandom(seedBytes));
    }

    @Override
    public void reset() {
        // The thread's next call gets a fresh unseeded random generator.
        this.state.remove();
    }

    @Override
    public UUID newID() {
        return this.state.get().newID();
    }
}
