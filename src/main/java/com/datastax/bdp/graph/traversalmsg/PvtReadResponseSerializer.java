package com.datastax.bdp.graph.traversalmsg;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.apache.cassandra.db.filter.ColumnFilter;
import org.apache.cassandra.db.partitions.UnfilteredPartitionIterator;
import org.apache.cassandra.db.partitions.UnfilteredPartitionIterators;
import org.apache.cassandra.io.util.DataOutputBuffer;
import org.apache.cassandra.net.MessagingService;

/**
 * Writes the raw partitions of a local read for another node: their count, then each iterator in the
 * database's intra-node form (all columns, current messaging version).
 */
public final class PvtReadResponseSerializer
{
    private PvtReadResponseSerializer()
    {
    }

    public static ByteBuffer serializeUPIs(List<UnfilteredPartitionIterator> iterators)
    {
        try (DataOutputBuffer out = new DataOutputBuffer())
        {
            out.writeInt(iterators.size());
            for (UnfilteredPartitionIterator iterator : iterators)
                UnfilteredPartitionIterators.serializerForIntraNode().serialize(iterator, ColumnFilter.all(iterator.metadata()), out, MessagingService.current_version);
            return out.buffer();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }
}
