/*
 * Fills byte ranges with pseudo-random ASCII text of lowercase letters and spaces drawn by a
 * seeded FastRandom, reproducible for a given seed and call sequence.
 */
package com.datastax.bdp.hadoop.cfs.stress;

import java.nio.charset.Charset;

public class TextDataGenerator implements DataGenerator {

    private final FastRandom random;
    private long count = 0;
    /**
     * The table has thirty-two entries, 26 letters plus 6 spaces, so a 5-bit index masked by 0x1f
     * always lands in it and a space comes up with probability 6/32.
     */
    private final byte[] characters = "abcdefghijklmnopqrstuvwxyz      ".getBytes(Charset.forName("ASCII"));

    public TextDataGenerator(long seed) {
        random = new FastRandom(seed);
    }

    @Override
    public void fillArray(byte[] data, int offset, int length) {
        int pos = offset;
        for (int i = 0; i < 4 - count % 4 && pos < offset + length; i++)
            data[pos++] = characters[0x1f & random.nextByte()];
        while (pos < offset + length - 4) {
            int value = random.nextInt();
            // Each byte of one nextInt picks a character by its low five bits; for example, value
            // 0x00000041 gives index 1, which is 'b', for the first byte.
            data[pos] = characters[0x1f & value];
            data[pos + 1] = characters[0x1f & value >>> 8];
            data[pos + 2] = characters[0x1f & value >>> 16];
            data[pos + 3] = characters[0x1f & value >>> 24];
            pos += 4;
        }
        while (pos < offset + length)
            data[pos++] = characters[0x1f & random.nextByte()];
        count += length;
    }

}
