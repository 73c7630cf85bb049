package com.datastax.bdp.hadoop.cfs;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
* Block object model: a range of a file's data, stored as SubBlocks
*/
public class Block {
    public final UUID id;
    public final long offset; // Position in file
    public final long length;
    public final SubBlock[] subBlocks;

    public Block(UUID id, long offset, long length, SubBlock[] subBlocks) {
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.subBlocks = subBlocks;
    }

    /**
     * Layout: block count int; per block its id (two longs), offset, length, sub-block count int,
     * then per sub-block its id (two longs), offset and length.
     */
    public static ByteBuffer serialize(Block[] blocks) {
        int size = Integer.BYTES;
        for (Block b : blocks)
            size += 36 + 32 * b.subBlocks.length;
        ByteBuffer out = ByteBuffer.allocate(size);
        out.putInt(blocks.length);
        for (Block b : blocks) {
            out.putLong(b.id.getMostSignificantBits()).putLong(b.id.getLeastSignificantBits());
            out.putLong(b.offset).putLong(b.length).putInt(b.subBlocks.length);
            for (SubBlock s : b.subBlocks) {
                out.putLong(s.id.getMostSignificantBits()).putLong(s.id.getLeastSignificantBits());
                out.putLong(s.offset).putLong(s.length);
            }
        }
        out.flip();
        return out;
    }

    public static Block[] deserialize(ByteBuffer bytes) {
        ByteBuffer in = bytes.duplicate();
        Block[] blocks = new Block[in.getInt()];
        for (int i = 0; i < blocks.length; i++) {
            UUID id = new UUID(in.getLong(), in.getLong());
            long offset = in.getLong();
            long length = in.getLong();
            SubBlock[] subBlocks = new SubBlock[in.getInt()];
            for (int j = 0; j < subBlocks.length; j++)
                subBlocks[j] = new SubBlock(new UUID(in.getLong(), in.getLong()), in.getLong(), in.getLong());
            blocks[i] = new Block(id, offset, length, subBlocks);
        }
        return blocks;
    }
}
