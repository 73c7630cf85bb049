/*
 * Writes CFS inode and sub-block rows directly into a test CFS keyspace, then calls checkCfs and
 * repairCfs through the node's DseDaemon MXBean. file() stores an inode with one serialized block,
 * and subBlock() stores a 10-byte zero sub-block row. The test first makes a sub-block whose block
 * no inode refers to, and expects repair to delete it. It then removes a sub-block a file needs
 * and expects check to report that file. A keyspace that does not exist gives a message from check
 * and an IOException from repair.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.util.UUID;
import javax.management.JMX;
import javax.management.ObjectName;

import com.datastax.bdp.server.DseDaemon;
import com.datastax.bdp.server.DseDaemonMXBean;
import com.datastax.bdp.server.TestNode;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;

import static org.apache.cassandra.cql3.QueryProcessor.executeInternal;
import static org.junit.Assert.*;

/**
 * CFS repair and check over the node's JMX operations, on rows written as the CFS lays them out.
 */
public class CFSOpsTest {
    @Test
    public void repairDeletesOrphansAndCheckFindsMissingSubBlocks() throws Exception {
        TestNode.start();
        // The proxy calls the node's operations through the platform MBean server, as a JMX client
        // would.
        DseDaemonMXBean node = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(DseDaemon.MBEAN_NAME), DseDaemonMXBean.class);
        // The CFS name "cfs-test" is stored in the keyspace cfs_test, as the queries below show.
        CFSOpsImpl.createSchema("cfs-test");
        UUID b1 = UUID.randomUUID(), b2 = UUID.randomUUID(), orphan = UUID.randomUUID();
        UUID s1 = UUID.randomUUID(), s2 = UUID.randomUUID(), s3 = UUID.randomUUID();
        file("/a", new Block(b1, 0, 10, new SubBlock[]{new SubBlock(s1, 0, 10)}));
        // File /b has one 20-byte block of two 10-byte sub-blocks at offsets 0 and 10.
        file("/b", new Block(b2, 0, 20, new SubBlock[]{new SubBlock(s2, 0, 10), new SubBlock(s3, 10, 10)}));
        // The root directory inode is written with no blocks.
        executeInternal("INSERT INTO cfs_test.inode (path, header) VALUES ('/', ?)",
                new INodeHeader("u", "g", new FsPermission((short) 0755), INodeHeader.FileType.DIRECTORY, 0).serialize());
        subBlock(b1, s1);
        subBlock(b2, s2);
        subBlock(b2, s3);
        // This sub-block belongs to a block that no inode lists, which makes it the orphan.
        subBlock(orphan, UUID.randomUUID());

        // The orphan does not make the check fail, since every file's sub-blocks are present.
        assertEquals("cfs-test is healthy", node.checkCfs("cfs-test"));
        assertEquals("cfs-test: 1 orphan blocks deleted, 0 failures", node.repairCfs("cfs-test"));
        assertTrue(executeInternal("SELECT * FROM cfs_test.sblocks WHERE block_id = ?", orphan).isEmpty());
        // After repair, only the three sub-blocks that the files refer to remain.
        assertEquals(3, executeInternal("SELECT * FROM cfs_test.sblocks").size());

        executeInternal("DELETE FROM cfs_test.sblocks WHERE block_id = ? AND sub_block_id = ?", b2, s3);
        // With s3 gone, /b is missing part of its block and is reported as corrupt.
        assertEquals("cfs-test: 1 corrupt files: /b", node.checkCfs("cfs-test"));

        assertEquals("No CFS keyspace nosuch", node.checkCfs("nosuch"));
        try {
            // Unlike check, repair throws for an unknown keyspace, with the same message.
            node.repairCfs("nosuch");
            fail();
        } catch (IOException e) {
            assertEquals("No CFS keyspace nosuch", e.getMessage());
        }
    }

    private static void file(String path, Block block) throws IOException {
        // The block size is 1 << 26, that is 67108864 bytes.
        INodeHeader header = new INodeHeader("u", "g", new FsPermission((short) 0644), INodeHeader.FileType.FILE, 1 << 26);
        executeInternal("INSERT INTO cfs_test.inode (path, header, blocks) VALUES (?, ?, ?)",
                path, header.serialize(), Block.serialize(new Block[]{block}));
    }

    private static void subBlock(UUID block, UUID subBlock) {
        // Each sub-block holds 10 zero bytes, the length given in its SubBlock entry.
        executeInternal("INSERT INTO cfs_test.sblocks (block_id, sub_block_id, data) VALUES (?, ?, ?)",
                block, subBlock, ByteBuffer.wrap(new byte[10]));
    }
}
