/*
 * Compresses sub block data with Snappy into off-heap buffers taken from Cassandra's
 * BufferRecycler, and reuseBuffer returns those buffers to the same recycler.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.cassandra.io.compress.BufferRecycler;
import org.apache.cassandra.io.compress.BufferType;
import org.xerial.snappy.Snappy;

/**
 * Compresses sub block data with Snappy into recycled off-heap buffers
 */
public class SnappySubBlockCompressor implements SubBlockCompressor {
    @Override
    public ByteBuffer compress(ByteBuffer data) throws IOException {
        // The buffer is sized to Snappy's worst-case output, so compression cannot overflow it.
        int compressionBufferSize = Snappy.maxCompressedLength(data.remaining());
        ByteBuffer compressedData = BufferRecycler.instance.allocate(compressionBufferSize, BufferType.OFF_HEAP);
        int len = Snappy.compress(data, compressedData);
        // Rewinding and limiting to len leaves the buffer ready to read exactly the compressed
        // bytes.
        compressedData.rewind().limit(len);
        return compressedData;
    }

    @Override
    public void reuseBuffer(ByteBuffer buffer) {
        BufferRecycler.instance.recycle(buffer);
    }
}
