package com.datastax.bdp.hadoop.cfs;

import java.util.List;

import org.apache.hadoop.fs.permission.FsPermission;

/**
* CFS INode
* Contains all the relevant meta-data for a filesystem file or
* directory.  Includes the ID of the file's data blocks if file type file.
*/
public class INode {
    public final INodeHeader header;
    private Block[] blocks;

    /**
     * Only a directory with non-null blocks is rejected; a file may still carry null blocks.
     */
    public INode(INodeHeader header, Block[] blocks) {
        if (header.isDirectory() && (blocks != null))
            throw new IllegalArgumentException("Directory cannot contain blocks");
        this.header = header;
        this.blocks = blocks;
    }

    /**
     * The list is copied into a new array, so later changes to the list do not reach this node.
     */
    public INode(INodeHeader header, List<Block> blocks) {
        this(header, blocks.toArray(new Block[blocks.size()]));
    }

    public INode(String user, String group, FsPermission perms,
                 INodeHeader.FileType fileType, long blockSize, Block[] blocks) {
        this(new INodeHeader(user, group, perms, fileType, blockSize), blocks);
    }

    public INode(String user, String group, FsPermission perms,
                 INodeHeader.FileType fileType, long blockSize, Block[] blocks, long mtime) {
        this(new INodeHeader(user, group, perms, fileType, blockSize, mtime), blocks);
    }

    /**
     * Returns the held array itself, so changes to its elements change this node.
     */
    public Block[] getBlocks() {
        return blocks;
    }

    public void setBlocks(Block[] blocks) {
        this.blocks = blocks;
    }
}
