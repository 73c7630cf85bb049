package com.datastax.bdp.graph.api;

import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

/**
 * A vertex: its label, the id the store assigned, and the id it is known by in the transaction
 * (which may still be temporary).
 */
public interface DsegVertex extends DsegElement {

    VertexLabelInternal vertexLabel();

    VertexIdInternal assignedId();

    VertexIdInternal internalId();
}
