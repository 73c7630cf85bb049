package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.impl.schema.internal.RelationIndex;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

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
}
