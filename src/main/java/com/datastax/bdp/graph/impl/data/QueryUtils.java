package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationIndex;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Names and ids that the graph's tables and queries share.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * A vertex label's table for the category: "person_p" for its properties, "person_e" for its edges.
     */
    public static String getTableName(String vertexLabel, RelationType.Category category) {
        switch (category) {
            case PropertyKey:
                return vertexLabel + "_p";
            case EdgeLabel:
                return vertexLabel + "_e";
            default:
                throw new IllegalArgumentException("No table for category " + category);
        }
    }

    public static String getTableName(VertexLabel vertexLabel, RelationType.Category category) {
        return getTableName(vertexLabel.name(), category);
    }

    /**
     * The view of a property or edge index in one direction, e.g. "person_e_byTime_out".
     */
    public static String getTableName(RelationIndex index, Direction direction) {
        return getTableName(index.vertexLabel(), index.relationType().category()) + "_" + index.name() + "_"
                + direction.name().toLowerCase();
    }

    /**
     * The edge label id with the direction in its lowest bit (0 for OUT, 1 for IN), as the edge
     * tables store it.
     */
    public static int getCompressedEdgeLabelId(Direction direction, int edgeLabelId) {
        return (edgeLabelId << 1) | (direction == Direction.IN ? 1 : 0);
    }

    /**
     * The direction stored in the lowest bit of a compressed edge label id.
     */
    public static Direction getDirection(int compressedEdgeLabelId) {
        return (compressedEdgeLabelId & 1) == 1 ? Direction.IN : Direction.OUT;
    }

    public static int getEdgeLabelId(int compressedEdgeLabelId) {
        return compressedEdgeLabelId >>> 1;
    }

    /**
     * A vertex id as one blob: each sub-id serialized by its id column's type, each preceded by
     * its length.
     */
    public static ByteBuffer compressVertexId(VertexLabelInternal vertexLabel, Object[] subIds) {
        List<ByteBuffer> parts = new ArrayList<>(subIds.length);
        int size = 0;
        int i = 0;
        for (Column<?> column : vertexLabel.idColumns()) {
            ValueTypeInternal type = column.valueType();
            ByteBuffer part = type.getCassandraType().decompose(type.toCassandra(subIds[i++]));
            parts.add(part);
            size += Integer.BYTES + part.remaining();
        }
        ByteBuffer result = ByteBuffer.allocate(size);
        for (ByteBuffer part : parts) {
            result.putInt(part.remaining()).put(part.duplicate());
        }
        result.flip();
        return result;
    }

    /**
     * The inverse of {@link #compressVertexId}.
     */
    public static VertexIdInternal getVertexId(VertexLabelInternal vertexLabel, ByteBuffer compressed) {
        ByteBuffer buf = compressed.duplicate();
        Object[] subIds = new Object[vertexLabel.idColumns().size()];
        int i = 0;
        for (Column<?> column : vertexLabel.idColumns()) {
            int length = buf.getInt();
            ByteBuffer part = buf.slice();
            part.limit(length);
            buf.position(buf.position() + length);
            ValueTypeInternal type = column.valueType();
            subIds[i++] = type.toJava(type.getCassandraType().compose(part));
        }
        return VertexIdInternal.of(vertexLabel, subIds);
    }

    /**
     * The clustering columns of the vertex label's id, which order the rows of a vertex's table.
     */
    public static Iterable<Column<?>> clusteringKeyColumns(VertexLabelInternal vertexLabel) {
        return vertexLabel.idColumns().filter(Column.Type.CLUSTERING);
    }

    /**
     * Equality conditions on the vertex label's id columns, bound later to the vertex's sub-ids.
     */
    public static void writeVertexIdCondition(CrudQueryBuilder qb, VertexLabelInternal vertexLabel) {
        for (Column<?> column : vertexLabel.idColumns()) {
            qb.andEqualCondition(column);
        }
    }

    public static void writeVertexIdCondition(CrudQueryBuilder qb, VertexLabelInternal vertexLabel, VertexIdInternal vertexId, List<Object> parameters) {
        writeVertexIdCondition(qb, vertexLabel);
        Collections.addAll(parameters, vertexId.getSubIds());
    }

    /**
     * The options with the consistency that the context's option gives.
     */
    public static <R> CqlStatement.Options<R> getConsistencyOptions(CqlStatement.Options<R> options, Context context, ConfigOption<ConsistencyLevel> option) {
        return options.consistency(context.get(option));
    }
}
