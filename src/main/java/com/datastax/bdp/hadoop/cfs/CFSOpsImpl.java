/*
 * Creates, checks and repairs the CQL tables that back a CFS file system. A file system name maps
 * to its keyspace through keyspace(), and createSchema makes that keyspace and both of its tables.
 * checkCfs and repairCfs each scan the whole inode table, decode its blobs with INodeHeader and
 * Block, and compare them against the sblocks table. Data reads and deletes go through execute at
 * QUORUM, while schema creation uses ONE.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.datastax.bdp.server.CFSOps;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CFS store as the node's operations see it. A file system keeps its data in the keyspace named
 * after it ('-' becomes '_'): the inode table holds each path's serialized INodeHeader and Blocks,
 * the sblocks table the data of each SubBlock, a partition per Block.
 */
public class CFSOpsImpl implements CFSOps {
    private static final Logger logger = LoggerFactory.getLogger(CFSOpsImpl.class);

    /**
     * This is 64 MiB (67,108,864 bytes), used here only as the block size passed to
     * INodeHeader.deserialize.
     */
    public static final long DEFAULT_BLOCK_SIZE = 64L * 1024 * 1024;

    /**
     * Only '-' is replaced, so "my-fs" becomes "my_fs" and every other character passes through
     * unchanged.
     */
    public static String keyspace(String filesystem) {
        return filesystem.replace('-', '_');
    }

    /**
     * Creates the tables of a file system, if missing.
     */
    public static void createSchema(String filesystem) {
        String ks = keyspace(filesystem);
        // Each statement uses IF NOT EXISTS, so calling this again for an existing file system
        // changes nothing; the keyspace gets SimpleStrategy with one replica.
        QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS " + ks
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
        QueryProcessor.process("CREATE TABLE IF NOT EXISTS " + ks
                + ".inode (path text PRIMARY KEY, header blob, blocks blob)", ConsistencyLevel.ONE);
        QueryProcessor.process("CREATE TABLE IF NOT EXISTS " + ks
                + ".sblocks (block_id uuid, sub_block_id uuid, data blob, PRIMARY KEY (block_id, sub_block_id))", ConsistencyLevel.ONE);
    }

    /**
     * Deletes the sub-block data of the blocks that no inode references.
     */
    @Override
    public String repairCfs(String filesystem) throws IOException {
        String ks = keyspace(filesystem);
        if (Schema.instance.getKSMetaData(ks) == null)
            throw new IOException("No CFS keyspace " + filesystem);

        Set<UUID> referenced = new HashSet<>();
        // Each inode row's blocks blob adds its block ids, and a row without blocks adds none. A
        // blob that Block.deserialize cannot read throws out of this loop, ending the repair
        // before anything is deleted.
        for (UntypedResultSet.Row row : execute("SELECT blocks FROM " + ks + ".inode")) {
            if (row.has("blocks")) {
                for (Block block : Block.deserialize(row.getBytes("blocks")))
                    referenced.add(block.id);
            }
        }

        RepairStatus status = new RepairStatus();
        // DISTINCT returns each block_id partition once, so each orphan partition is removed by a
        // single delete.
        for (UntypedResultSet.Row row : execute("SELECT DISTINCT block_id FROM " + ks + ".sblocks")) {
            UUID blockId = row.getUUID("block_id");
            if (referenced.contains(blockId))
                continue;
            // A failed delete is logged and counted, and the loop continues; for example, three
            // deletes with one failure report "fs: 2 orphan blocks deleted, 1 failures".
            try {
                execute("DELETE FROM " + ks + ".sblocks WHERE block_id = ?", blockId);
                status.incrementOrphanBlocksDeleted(1);
            } catch (RuntimeException e) {
                logger.warn("Could not delete orphan block {} of {}", blockId, filesystem, e);
                status.incrementFailureCounter();
            }
        }
        status.setStatus(String.format("%s: %d orphan blocks deleted, %d failures",
                filesystem, status.getOrphanBlocksDeleted(), status.getFailures()));
        logger.info(status.getStatus());
        return status.getStatus();
    }

    /**
     * Lists the files whose inode can't be read or whose sub-block data is missing.
     */
    @Override
    public String checkCfs(String filesystem) {
        String ks = keyspace(filesystem);
        // Unlike repairCfs, which throws, this reports a missing keyspace in the returned text.
        if (Schema.instance.getKSMetaData(ks) == null)
            return "No CFS keyspace " + filesystem;

        List<String> corrupt = new ArrayList<>();
        for (UntypedResultSet.Row row : execute("SELECT path, header, blocks, writetime(header) AS mtime FROM " + ks + ".inode")) {
            String path = row.getString("path");
            // Any IOException or RuntimeException while decoding or checking, including a failed
            // sub-block query, marks the path corrupt and lets the scan continue.
            try {
                // writetime is in microseconds and is divided to milliseconds here, so 5,000,000
                // becomes 5,000 before it is passed to INodeHeader.deserialize.
                INodeHeader header = INodeHeader.deserialize(ByteBufferUtil.inputStream(row.getBytes("header")),
                        row.getLong("mtime") / 1000, DEFAULT_BLOCK_SIZE);
                ByteBuffer blocks = row.has("blocks") ? row.getBytes("blocks") : null;
                INode inode = new INode(header, blocks == null ? null : Block.deserialize(blocks));
                // Only files are checked for sub-block data; any other header counts as healthy
                // once it deserializes.
                if (header.isFile() && !hasAllSubBlocks(ks, inode))
                    corrupt.add(path);
            } catch (IOException | RuntimeException e) {
                logger.warn("Could not read the inode of {}", path, e);
                corrupt.add(path);
            }
        }
        // For example, two bad paths give "fs: 2 corrupt files: /a, /b".
        return corrupt.isEmpty()
                ? filesystem + " is healthy"
                : filesystem + ": " + corrupt.size() + " corrupt files: " + String.join(", ", corrupt);
    }

    private boolean hasAllSubBlocks(String ks, INode inode) {
        // An inode without blocks has no sub-blocks that could be missing.
        if (inode.getBlocks() == null)
            return true;
        for (Block block : inode.getBlocks()) {
            // One query per block collects its stored sub-block ids. Extra stored ids are ignored,
            // and the first listed sub-block not found returns false.
            Set<UUID> stored = new HashSet<>();
            for (UntypedResultSet.Row row : execute("SELECT sub_block_id FROM " + ks + ".sblocks WHERE block_id = ?", block.id))
                stored.add(row.getUUID("sub_block_id"));
            for (SubBlock subBlock : block.subBlocks) {
                if (!stored.contains(subBlock.id))
                    return false;
            }
        }
        return true;
    }

    private static UntypedResultSet execute(String cql, Object... values) {
        return QueryProcessor.execute(cql, ConsistencyLevel.QUORUM, values);
    }
}
