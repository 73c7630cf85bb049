package com.datastax.bdp.graph.index;

import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.Operator;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.DecoratedKey;
import org.apache.cassandra.db.DeletionTime;
import org.apache.cassandra.db.PartitionColumns;
import org.apache.cassandra.db.RangeTombstone;
import org.apache.cassandra.db.ReadCommand;
import org.apache.cassandra.db.filter.RowFilter;
import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.CompositeType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.partitions.PartitionIterator;
import org.apache.cassandra.db.partitions.PartitionUpdate;
import org.apache.cassandra.db.rows.Cell;
import org.apache.cassandra.db.rows.Row;
import org.apache.cassandra.index.Index;
import org.apache.cassandra.index.IndexRegistry;
import org.apache.cassandra.index.transactions.IndexTransaction;
import org.apache.cassandra.schema.IndexMetadata;
import org.apache.cassandra.service.MigrationManager;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.cassandra.utils.concurrent.OpOrder;
import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * The custom index that registers a vertex partition on the edge table of a vertex label (its
 * options name the partition table, the edge label, the labels and the direction). The database
 * loads it by name. It keeps the partition table in the private keyspace, laid out as the edge table
 * of the partitioned label (the table of partitioned_table_id), and mirrors into it, on this node, each
 * written or deleted edge row of its edge label, direction and adjacent label: the row that the
 * partitioned vertex would have held. It serves no searches.
 */
public class PartitionedVertexTable implements Index
{
    private final ColumnFamilyStore baseCfs;
    private volatile IndexMetadata metadata;

    public PartitionedVertexTable(ColumnFamilyStore baseCfs, IndexMetadata metadata)
    {
        this.baseCfs = baseCfs;
        this.metadata = metadata;
        createPartitionTable();
    }

    /**
     * Creates the partition table when it is missing, before the statement that registered the index
     * returns (an edge index on the partition is a view over it). Its id comes from the given id and its
     * name, so that every node gives it the same.
     */
    private void createPartitionTable()
    {
        String keyspace = metadata.options.get("keyspace");
        String table = metadata.options.get("partition_table_name");
        if (Schema.instance.getCFMetaData(keyspace, table) != null)
            return;
        String tableId = metadata.options.get("partitioned_table_id");
        CFMetaData source = Schema.instance.getCFMetaData(UUID.fromString(tableId));
        CFMetaData.Builder builder = CFMetaData.Builder.create(keyspace, table).withId(UUID.nameUUIDFromBytes((tableId + table).getBytes()));
        source.partitionKeyColumns().forEach(column -> builder.addPartitionKey(column.name, column.type));
        source.clusteringColumns().forEach(column -> builder.addClusteringColumn(column.name, column.type));
        source.partitionColumns().regulars.forEach(column -> builder.addRegularColumn(column.name, column.type));
        MigrationManager.announceNewColumnFamily(builder.build(), true);
    }

    /**
     * Writes (or deletes) the partitioned vertex's row of an edge row of the base table, when the row
     * is one of the partition's: its edge label and direction, and the partitioned label at its other end.
     */
    private void mirror(DecoratedKey key, Row row)
    {
        CFMetaData base = baseCfs.metadata;
        List<ColumnDefinition> clustering = base.clusteringColumns();
        int edgeLabelPosition = clusteringIndex(base, ColumnDefinitions.EDGE_LABEL_ID.name());
        int compressed = Int32Type.instance.compose(row.clustering().get(edgeLabelPosition));
        Direction direction = Direction.valueOf(metadata.options.get("direction"));
        if (compressed != QueryUtils.getCompressedEdgeLabelId(direction, Integer.parseInt(metadata.options.get(ColumnDefinitions.EDGE_LABEL_ID.name())))
            || ShortType.instance.compose(row.clustering().get(clusteringIndex(base, ColumnDefinitions.ADJACENT_LABEL_ID.name())))
               != Short.parseShort(metadata.options.get(ColumnDefinitions.ADJACENT_LABEL_ID.name())))
            return;

        // this end's vertex id (partition key, then the clustering columns before the edge label) becomes the adjacent vertex
        List<ByteBuffer> vertexId = new ArrayList<>();
        for (ByteBuffer part : base.getKeyValidator() instanceof CompositeType ? ((CompositeType) base.getKeyValidator()).split(key.getKey()) : new ByteBuffer[]{ key.getKey() })
            vertexId.add(part);
        for (int i = 0; i < edgeLabelPosition; i++)
            vertexId.add(row.clustering().get(i));
        ByteBuffer adjacentVertexId = ByteBuffer.allocate(vertexId.stream().mapToInt(part -> Integer.BYTES + part.remaining()).sum());
        vertexId.forEach(part -> adjacentVertexId.putInt(part.remaining()).put(part.duplicate()));
        adjacentVertexId.flip();

        // the partitioned vertex's id, read from the adjacent vertex id, leads the partition table's key
        ByteBuffer adjacent = row.clustering().get(clusteringIndex(base, ColumnDefinitions.ADJACENT_VERTEX_ID.name())).duplicate();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        CFMetaData target = Schema.instance.getCFMetaData(metadata.options.get("keyspace"), metadata.options.get("partition_table_name"));
        for (ColumnDefinition column : target.primaryKeyColumns())
        {
            columns.add(column.name.toCQLString());
            String name = column.name.toString();
            if (name.equals(ColumnDefinitions.EDGE_LABEL_ID.name()))
                values.add(QueryUtils.getCompressedEdgeLabelId(direction.opposite(), QueryUtils.getEdgeLabelId(compressed)));
            else if (name.equals(ColumnDefinitions.ADJACENT_VERTEX_ID.name()))
                values.add(adjacentVertexId);
            else if (name.equals(ColumnDefinitions.ADJACENT_LABEL_ID.name()))
                values.add(Short.parseShort(metadata.options.get("label_id")));
            else if (name.equals(ColumnDefinitions.EDGE_ID.name()))
                values.add(row.clustering().get(clusteringIndex(base, name)));
            else
            {
                int length = adjacent.getInt();
                ByteBuffer part = adjacent.slice();
                part.limit(length);
                adjacent.position(adjacent.position() + length);
                values.add(part);
            }
        }
        String table = target.ksName + "\".\"" + target.cfName;
        String where = columns.stream().map(column -> column + " = ?").collect(Collectors.joining(" AND "));
        if (!row.deletion().isLive())
        {
            values.add(0, row.deletion().time().markedForDeleteAt());
            QueryProcessor.executeInternal(String.format("DELETE FROM \"%s\" USING TIMESTAMP ? WHERE %s", table, where), values.toArray());
            return;
        }
        // the cells as the base row has them: with their TTL, and a deleted cell (a property removed) deletes the column
        long timestamp = row.primaryKeyLivenessInfo().timestamp();
        int ttl = 0;
        List<String> assignments = new ArrayList<>();
        List<Object> assigned = new ArrayList<>();
        for (Cell cell : row.cells())
        {
            timestamp = Math.max(timestamp, cell.timestamp());
            if (cell.isExpiring())
                ttl = Math.max(ttl, cell.ttl());
            if (target.getColumnDefinition(cell.column().name) != null)
            {
                assignments.add(cell.column().name.toCQLString() + " = ?");
                assigned.add(cell.isTombstone() ? null : cell.value());
            }
        }
        if (assignments.isEmpty())
            return;
        assigned.add(0, ttl);
        assigned.add(1, timestamp);
        assigned.addAll(values);
        QueryProcessor.executeInternal(String.format("UPDATE \"%s\" USING TTL ? AND TIMESTAMP ? SET %s WHERE %s", table, String.join(", ", assignments), where),
                                       assigned.toArray());
    }

    private static int clusteringIndex(CFMetaData table, String name)
    {
        return table.getColumnDefinition(ByteBufferUtil.bytes(name)).position();
    }

    public Callable<?> getInitializationTask()
    {
        return null;
    }

    public IndexMetadata getIndexMetadata()
    {
        return metadata;
    }

    public Callable<?> getMetadataReloadTask(IndexMetadata indexMetadata)
    {
        return () -> metadata = indexMetadata;
    }

    public void register(IndexRegistry registry)
    {
        registry.registerIndex(this);
    }

    public Optional<ColumnFamilyStore> getBackingTable()
    {
        return Optional.empty();
    }

    public Callable<?> getBlockingFlushTask()
    {
        return null;
    }

    public Callable<?> getInvalidateTask()
    {
        return null;
    }

    public Callable<?> getTruncateTask(long truncatedAt)
    {
        return null;
    }

    public boolean shouldBuildBlocking()
    {
        return false;
    }

    public boolean dependsOn(ColumnDefinition column)
    {
        return false;
    }

    public boolean supportsExpression(ColumnDefinition column, Operator operator)
    {
        return false;
    }

    public AbstractType<?> customExpressionValueType()
    {
        return null;
    }

    public RowFilter getPostIndexQueryFilter(RowFilter filter)
    {
        return filter;
    }

    public long getEstimatedResultRows()
    {
        return 0;
    }

    public void validate(PartitionUpdate update)
    {
    }

    /**
     * Writes only: compaction and cleanup change nothing that the partition table holds.
     */
    public Indexer indexerFor(DecoratedKey key, PartitionColumns columns, int nowInSec, OpOrder.Group opGroup, IndexTransaction.Type transactionType)
    {
        if (transactionType != IndexTransaction.Type.UPDATE)
            return null;
        return new Indexer()
        {
            public void begin()
            {
            }

            public void partitionDelete(DeletionTime deletionTime)
            {
            }

            public void rangeTombstone(RangeTombstone tombstone)
            {
            }

            public void insertRow(Row row)
            {
                mirror(key, row);
            }

            public void updateRow(Row oldRowData, Row newRowData)
            {
                mirror(key, newRowData);
            }

            public void removeRow(Row row)
            {
            }

            public void finish()
            {
            }
        };
    }

    public BiFunction<PartitionIterator, ReadCommand, PartitionIterator> postProcessorFor(ReadCommand command)
    {
        return (partitions, readCommand) -> partitions;
    }

    public Searcher searcherFor(ReadCommand command)
    {
        return null;
    }
}
