/*
 * Contract for vertex label partitions as schema code uses them, adding matching, owner lookup,
 * removal and table naming per adjacent label.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

import org.apache.tinkerpop.gremlin.structure.Direction;

public interface VertexPartitionInternal extends VertexPartition, SchemaElementInternal {

    /**
     * Returns whether this partition belongs to the given edge label and direction.
     */
    boolean matches(EdgeLabelInternal edgeLabel, Direction direction);

    VertexLabelInternal vertexLabel();

    EdgeLabelInternal edgeLabel();

    void remove();

    /**
     * Gives the table name used for the given adjacent vertex label.
     */
    String tableName(VertexLabelInternal adjacentLabel);
}
