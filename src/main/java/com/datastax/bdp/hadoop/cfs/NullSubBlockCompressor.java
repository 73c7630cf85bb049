package com.datastax.bdp.hadoop.cfs;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This class does not do any compression
 */
public class NullSubBlockCompressor implements SubBlockCompressor {
    @Override
    public ByteBuffer compress(ByteBuffer data) throws IOException {
        // Returns the input buffer itself, so reuseBuffer has nothing to release.
        return data;
    }

    // nothing to do here
    @Override
    public void reuseBuffer(ByteBuffer buffer) {}
}
