/*
 * Fills byte ranges with pseudo-random bytes from a seeded FastRandom, so the same seed and the
 * same sequence of fillArray calls reproduce the same data.
 */
package com.datastax.bdp.hadoop.cfs.stress;

public class RandomDataGenerator implements DataGenerator {

    private final FastRandom random;
    private long count = 0;

    public RandomDataGenerator(long seed) {
        random = new FastRandom(seed);
    }

    @Override
    public void fillArray(byte[] data, int offset, int length) {
        int pos = offset;
        for (int i = 0; i < 4 - count % 4 && pos < offset + length; i++)
            data[pos++] = random.nextByte();
        // Each full four-byte word comes from one nextInt, low byte first, and the loop leaves up
        // to four bytes for the tail loop.
        while (pos < offset + length - 4) {
            int value = random.nextInt();
            data[pos] = (byte) value;
            data[pos + 1] = (byte) (value >> 8);
            data[pos + 2] = (byte) (value >> 16);
            data[pos + 3] = (byte) (value >> 24);
            pos += 4;
        }
        while (pos < offset + length)
            data[pos++] = random.nextByte();
        // count is the running total of bytes written across calls, and the leading loop reads it
        // modulo 4.
        count += length;
    }
}
