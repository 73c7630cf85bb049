/*
 * One relation attached to a vertex, as seen from its adjacency list: an edge, with a direction
 * and the id of the vertex at its other end, or a vertex property, with a value. Both kinds carry
 * a relation id and type, nested properties, a partial flag and an optional TTL; hasProperties
 * defaults to numProperties being above zero.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.tinkerpop.gremlin.structure.Direction;

public interface AdjacencyListEntry {
    RelationType getRelationType();

    Direction getDirection();

    VertexIdInternal getOtherVertexId();

    Object getPropertyValue();

    LocalRelationId getRelationId();

    default boolean hasProperties() {
        return this.numProperties() > 0;
    }

    int numProperties();

    <O> O getProperty(PropertyKeyInternal propertyKey);

    Map<PropertyKeyInternal, Object> getProperties();

    boolean isPartialEntry();

    @Nullable
    Duration getTTL();

}
