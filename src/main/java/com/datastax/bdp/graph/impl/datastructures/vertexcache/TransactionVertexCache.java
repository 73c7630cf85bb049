/*
 * Declares a vertex cache keyed by internal vertex id, whose lookups receive a caller-supplied
 * loader function, and which also exposes its pinned vertices and a close operation.
 */
package com.datastax.bdp.graph.impl.datastructures.vertexcache;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;

import java.util.Collection;
import java.util.function.Function;

public interface TransactionVertexCache {

    boolean contains(VertexIdInternal vertexId);

    DsegVertex get(VertexIdInternal vertexId,
                   Function<VertexIdInternal, DsegVertex> vertexLoader);

    void add(VertexIdInternal vertexId, DsegVertex vertex);

    Collection<DsegVertex> getPinned();

    void close();

}
