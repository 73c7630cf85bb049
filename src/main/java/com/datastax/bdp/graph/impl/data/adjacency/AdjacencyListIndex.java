/*
 * Describes an adjacency list index: its relation type and category, direction, vertex label,
 * backing table, partitioning, caching and the property keys it can filter on. A static helper
 * builds the condition key array that implementations can return from getSupportedConditionKeys.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.TPHelper;

import java.time.Duration;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

public interface AdjacencyListIndex {

    /**
     * Copies the index keys first, then adds the implicit adjacent id key for edge labels and the
     * implicit local relation id key for multiple cardinality, sizing the array for exactly these
     * extras. Example: two index keys on a multiple-cardinality edge label give length 4: the two
     * keys, adjacentId, then localRelationId.
     */
    static PropertyKeyInternal[] supportedConditionKeysOf(Set<? extends PropertyKeyInternal> indexProperties,
                                                          RelationType baseRelationType) {
        int additional = 0;
        if (baseRelationType.cardinality() == Cardinality.Multiple) {
            additional++;
        }
        if (baseRelationType.category().isEdgeLabel()) {
            additional++;
        }

        final PropertyKeyInternal[] supCond = indexProperties.toArray(new PropertyKeyInternal[indexProperties.size()
                                                                                                      + additional]);

        int i = indexProperties.size();
        if (baseRelationType.category().isEdgeLabel())
            supCond[i++] = baseRelationType.schema().implicits().adjacentId();
        if (baseRelationType.cardinality() == Cardinality.Multiple)
            supCond[i++] = baseRelationType.schema().implicits().localRelationId();

        return supCond;
    }

    RelationType relationType();

    boolean hasRelationType();

    RelationType.Category category();

    Direction direction();

    boolean supportsPropertyKey(PropertyKeyInternal propertyKey);

    /**
     * Asks TPHelper.subsumes whether the index direction covers the requested one.
     */
    default boolean supportsDirection(Direction dir) {
        return TPHelper.subsumes(direction(), dir);
    }

    VertexLabelInternal vertexLabel();

    PropertyKeyInternal[] getSupportedConditionKeys();

    boolean isPartitioned();

    boolean isVertexCentricIndex();

    String getTableName();

    boolean pushesDownConstraints();

    boolean isCached();

    Duration getCacheTime();

}
