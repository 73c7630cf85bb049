package com.datastax.bdp.hadoop.cfs.stress;

import java.util.Random;

public class FastRandom extends Random {

    /**
     * This is separate from Random's own seed, so setSeed does not change this generator's output.
     */
    private long seed;
    private static final long multiplier = 0x5DEECE66DL;
    private static final long addend = 0xBL;
    private static final long mask = (1L << 48) - 1;

    /**
     * Starts at 24 so the first nextByte wraps to 0 and advances the seed.
     */
    private int shift = 24;

    public FastRandom() {
        this.seed = 0L;
    }

    public FastRandom(long seed) {
        this.seed = seed;
    }

    @Override
    protected int next(int bits) {
        seed = (seed * multiplier + addend) & mask;
        return (int) (seed >>> (48 - bits));
    }

    /**
     * For tight loops, it is faster to get a Byte by right-shifting instead of calling nextInt.
     */
    public byte nextByte() {
        shift = (shift + 8) & 31;
        if (shift == 0) this.next(32); // all four bytes of the last value are used, advance the seed
        // seed >>> 16 is the last next(32) result; shifts 0, 8, 16 and 24 take its bytes low to
        // high.
        return (byte) (seed >>> 16 >>> shift);
    }

}
