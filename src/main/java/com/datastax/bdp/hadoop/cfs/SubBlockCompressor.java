/*
 * Declares compress, and reuseBuffer for giving back buffers that compress returned.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface SubBlockCompressor {

    public ByteBuffer compress(ByteBuffer data) throws IOException;
    public void reuseBuffer(ByteBuffer buffer);
}
