/*
 * Tests the library parts the CFS uses, each on its own: INodeHeader's byte form and INode's
 * directory rule, Snappy sub-block compression, priority-based path rules, stress data generators
 * made by class name, hppc lists with Guava predicate and procedure adapters, and the filter on
 * the node's STDOUT log appender. No test shares state with another.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.UnsynchronizedAppenderBase;
import ch.qos.logback.core.spi.FilterReply;
import com.carrotsearch.hppc.ObjectArrayList;
import com.carrotsearch.hppc.predicates.GuavaPredicateAdapter;
import com.carrotsearch.hppc.procedures.GuavaProcedureAdapter;
import com.datastax.bdp.hadoop.cfs.stress.DataGenerator;
import com.datastax.bdp.hadoop.cfs.stress.DataGeneratorFactory;
import com.datastax.bdp.hadoop.cfs.stress.DataGeneratorInstantiationException;
import com.datastax.dse.byos.shade.com.google.common.base.Predicates;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

import static org.junit.Assert.*;

/**
 * The library parts around the CFS: inode encoding, sub-block compression, path rules, stress data,
 * the hppc adapters and the node's log filter.
 */
public class CfsPartsTest {
    @Test
    public void inodeHeaderRoundTripsAndDirectoryRefusesBlocks() throws Exception {
        INodeHeader header = new INodeHeader("ab", "cd", new FsPermission((short) 0644), INodeHeader.FileType.FILE, 1 << 26, 0, false);
        // With user "ab" and group "cd" the serialized header is 24 bytes.
        byte[] bytes = header.serialize().array();
        assertEquals(24, bytes.length);
        // The mtime (123) and the default block size (1) are passed in, not read from the bytes;
        // only the default goes unused here, because the full header holds a block size.
        INodeHeader read = INodeHeader.deserialize(new ByteArrayInputStream(bytes), 123, 1);
        assertEquals("ab", read.user);
        assertEquals("cd", read.group);
        assertEquals((short) 0644, read.perms.toShort());
        assertTrue(read.isFile());
        assertEquals(1 << 26, read.blockSize);
        assertEquals(123, read.mtime);
        assertFalse(read.compressed);
        // a header written before the block size was stored gets the default
        assertEquals(7, INodeHeader.deserialize(new ByteArrayInputStream(bytes, 0, 15), 0, 7).blockSize);

        INodeHeader dir = new INodeHeader("ab", "cd", new FsPermission((short) 0755), INodeHeader.FileType.DIRECTORY, 0);
        try {
            // Even an empty block array is refused for a directory.
            new INode(dir, new Block[0]);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Directory cannot contain blocks", e.getMessage());
        }
    }

    @Test
    public void snappyCompressesSubBlocks() throws Exception {
        // A direct buffer of 64 KiB, all zero, which compresses well.
        ByteBuffer data = ByteBuffer.allocateDirect(64 * 1024);
        SnappySubBlockCompressor compressor = new SnappySubBlockCompressor();
        ByteBuffer compressed = compressor.compress(data);
        // 65536 zero bytes must come out below 5000 bytes.
        assertTrue(compressed.remaining() < 5000);
        byte[] restored = Snappy.uncompress(ByteBufferUtil.getArray(compressed));
        assertArrayEquals(new byte[64 * 1024], restored);
        // The compressed buffer is handed back so the compressor can use it again.
        compressor.reuseBuffer(compressed);
    }

    @Test
    public void highestPriorityMatchingRuleWins() {
        PathPatternMatcherBuilder<Boolean> builder = new PathPatternMatcherBuilder<>();
        // Where several rules match, the highest priority number wins: "/tmp/a.gz" matches rules 1
        // and 2 and gets rule 2's true.
        builder.addRule(1, "/tmp/**", false);
        builder.addRule(2, "/tmp/*.gz", true);
        builder.addRule(3, "/**/a.log", true);
        PathPatternMatcher<Boolean> matcher = builder.getMatcher();
        assertEquals(true, matcher.match("/tmp/a.gz", null));
        assertEquals(true, matcher.match("/tmp/x/a.log", null));
        assertEquals(false, matcher.match("/tmp/data.log", null));
        // A single "*" does not cross "/", so rule 2 misses "/tmp/x/y.gz" and rule 1's false
        // applies.
        assertEquals(false, matcher.match("/tmp/x/y.gz", null));
        // The dot in "*.gz" is literal, so "agz" misses rule 2.
        assertEquals(false, matcher.match("/tmp/agz", null));
        // No rule matches "/data", and with null as the second argument the result is null.
        assertNull(matcher.match("/data", null));
    }

    @Test
    public void generatorsAreMadeByClassName() {
        byte[] first = new byte[100];
        byte[] second = new byte[100];
        DataGeneratorFactory text = new DataGeneratorFactory("com.datastax.bdp.hadoop.cfs.stress.TextDataGenerator");
        // Two text generators with seed 42 give the same 100 bytes, all lower-case letters or
        // spaces.
        text.createGenerator(42).fillArray(first, 0, 100);
        text.createGenerator(42).fillArray(second, 0, 100);
        assertArrayEquals(first, second);
        assertTrue(new String(first).matches("[a-z ]{100}"));

        DataGenerator random = new DataGeneratorFactory("com.datastax.bdp.hadoop.cfs.stress.RandomDataGenerator").createGenerator(42);
        random.fillArray(second, 0, 100);
        assertFalse(java.util.Arrays.equals(first, second));
        // Offset 10 and length 80 fill indexes 10 through 89, so the first and last of them are
        // checked.
        new DataGeneratorFactory("com.datastax.bdp.hadoop.cfs.stress.ZeroDataGenerator").createGenerator(1).fillArray(second, 10, 80);
        assertEquals(0, second[10] | second[89]);

        try {
            // An unknown class name fails when the generator is made, with this message.
            new DataGeneratorFactory("com.example.Nope").createGenerator(1);
            fail();
        } catch (DataGeneratorInstantiationException e) {
            assertEquals("Data generator class not found: com.example.Nope", e.getMessage());
        }
    }

    @Test
    public void guavaAdaptersFilterAndVisitHppcLists() {
        ObjectArrayList<String> list = ObjectArrayList.from("a", "b", "a");
        // The adapter lets a Guava predicate drive hppc's removeAll, which returns the count
        // removed: both "a" entries.
        assertEquals(2, list.removeAll(new GuavaPredicateAdapter<String>(Predicates.equalTo("a"))));
        assertEquals(ObjectArrayList.from("b"), list);
        List<String> seen = new ArrayList<>();
        // The procedure adapter visits the list in order.
        ObjectArrayList.from("x", "y").forEach(new GuavaProcedureAdapter<String>(s -> seen.add(s)));
        assertEquals(java.util.Arrays.asList("x", "y"), seen);
    }

    @Test
    public void nodeLogDropsOnlyTheDefaultDatabaseError() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        ch.qos.logback.classic.Logger logger = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // The unchecked cast reaches the filter chain of the STDOUT appender on the root logger.
        UnsynchronizedAppenderBase<ILoggingEvent> out = (UnsynchronizedAppenderBase<ILoggingEvent>) logger.getAppender("STDOUT");
        LoggingEvent exists = new LoggingEvent("x", logger, Level.ERROR,
                "AlreadyExistsException(message:Database default already exists)", null, null);
        LoggingEvent other = new LoggingEvent("x", logger, Level.ERROR, "AlreadyExistsException(message:Table t already exists)", null, null);
        // Only the "Database default already exists" error is denied; the same error for a table
        // passes as NEUTRAL.
        assertEquals(FilterReply.DENY, out.getFilterChainDecision(exists));
        assertEquals(FilterReply.NEUTRAL, out.getFilterChainDecision(other));
    }
}
