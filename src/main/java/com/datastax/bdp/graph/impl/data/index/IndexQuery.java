/*
 * Defines an index query: its CQL statement, vertex label, index, index type, cache time and count
 * flag.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.impl.query.BackendQuery;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

import java.time.Duration;

public interface IndexQuery extends BackendQuery<IndexQuery>
{

    CqlStatement getStatement();

    VertexLabelInternal vertexLabel();

    VertexIndexInternal getIndex();

    VertexIndex.Type getType();

    Duration getCacheTime();

    boolean isCount();

    void setCount(boolean count);

    default boolean usesCache()
    {
        // A cache time of exactly Duration.ZERO turns caching off; any other duration, even one
        // nanosecond, turns it on.
        return !getCacheTime().equals(Duration.ZERO);
    }
}
