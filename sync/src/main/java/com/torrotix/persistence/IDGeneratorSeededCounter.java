package com.torrotix.persistence;

import java.util.UUID;

/**
 * A seeded generator that works by incrementing the lower 24 bits of the seed
 * {@link UUID}.
 */
public class IDGeneratorSeededCounter extends IDGenerator implements IDGeneratorSeeded {

    private static final int MASK = 0x00FFFFFF;

    static class State {

        final long seedHi;

        final long seedLo;

        int counter;

        /**
         * Constructor that sets {@link #seedHi} and {@link #seedLo} to zero and
         * {@link #counter} to a negative value, meaning unseeded.
         */
        State() {
            this.seedHi = 0L;
            this.seedLo = 0L;
            this.counter = -1;
        }

        /**
         * The counter is left at 0, so a seeded state starts counting at once.
         */
        State(UUID seed) {
            this.seedHi = seed.getMostSignificantBits();
            this.seedLo = seed.getLeastSignificantBits();
        }

        /**
         * Calculates a new UUID and increments the counter. If the counter is
         * negative (which it is by default) simply returns a random UUID. Otherwise
         * increments the counter and sets the lower 24 bits of the lower part
         * of the UUID to the value of the counter.
         */
        UUID newId() {
            if (this.counter < 0) {
                return UUID.randomUUID();
            }

            final int n = this.counter++;
            // Counter values 0 to 0xFFFFFF are usable. Once that is exceeded every further call
            // throws, since the counter keeps climbing.
            if (n > MASK) {
                throw new RuntimeException("generated too many IDs: " + n);
            }
            // Keeps the upper 40 bits of the seed's low half and replaces the low 24 bits. Counter
            // 5 gives a low half ending in 000005.
            final long lo = (this.seedLo & ~MASK) | (n & MASK);
            return new UUID(this.seedHi, lo);
        }
    }

    /**
     * Our status. It keeps some state for every thread.
     */
    private final ThreadLocal<State> state = new ThreadLocal<State>() {
        @Override
        protected State initialValue() {
            return new State();
        }
    };

    @Override
    public void setSeed(UUID seed) {
        // Seeding affects only the calling thread, and reset returns it to random UUIDs.
        this.state.set(new State(seed));
    }

    @Override
    public void reset() {
        this.state.remove();
    }

    @Override
    public UUID newID() {
        return this.state.get().newId();
    }
}
