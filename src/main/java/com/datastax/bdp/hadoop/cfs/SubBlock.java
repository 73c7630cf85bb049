package com.datastax.bdp.hadoop.cfs;

import java.util.UUID;

/**
* Subblock object model
*/
public class SubBlock {
    public final UUID id; // Row ID
    public final long length; // Length of data
    public final long offset; // Position in block

    /**
     * Arguments are offset, then length; toString prints them in that order.
     */
    public SubBlock(UUID id, long offset, long length) {
        this.id = id;
        this.offset = offset;
        this.length = length;
    }

    @Override
    public String toString() {
        return "SubBlock["+ id + ", " + offset + ", " + length + "]";
    }
}
