package com.datastax.bdp.graph.impl.element.relation;

import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.element.relation.id.external.RelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

/**
 * An edge or a property as a transaction holds it.
 */
public interface DsegRelation extends DsegElement {

    Iterable<PropertyKeyInternal> getPropertyKeysDirect();

    LocalRelationId localId();

    RelationType getType();

    /**
     * The vertex at the position: 0 is the out-vertex, 1 the in-vertex.
     */
    DsegVertex getVertex(int pos);

    Object getValueDirect(PropertyKeyInternal key);

    RelationId assignedId();
}
