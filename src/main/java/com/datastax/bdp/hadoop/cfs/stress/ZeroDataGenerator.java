/*
 * Produces all-zero data, and takes the long seed constructor that the factory requires but
 * ignores it.
 */
package com.datastax.bdp.hadoop.cfs.stress;

import java.util.Arrays;

public class ZeroDataGenerator implements DataGenerator {

    public ZeroDataGenerator(long seed) {}

    @Override
    public void fillArray(byte[] data, int offset, int length) {
        Arrays.fill(data, offset, offset + length, (byte) 0);
    }

}
