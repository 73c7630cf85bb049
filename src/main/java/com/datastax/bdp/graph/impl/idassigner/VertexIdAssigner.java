package com.datastax.bdp.graph.impl.idassigner;

import com.datastax.bdp.graph.id.allocator.IdAllocator;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalStandardImpl;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.datastax.dse.byos.shade.javax.inject.Singleton;

import org.apache.cassandra.db.ConsistencyLevel;

/**
 * Assigns ids to the vertices a transaction adds. One assigner per graph claims a community id from
 * the graph's id allocation (its own counter beside the schema ids) when it first assigns, and
 * numbers the members of that community from 0.
 */
@Singleton
public class VertexIdAssigner {

    private final Provider<IdAllocator.Builder> builderProvider;
    private int communityId;
    private long nextMemberId = -1;

    @Inject
    public VertexIdAssigner(Provider<IdAllocator.Builder> builderProvider) {
        this.builderProvider = builderProvider;
    }

    /**
     * Only labels with the standard id (community id, member id) get one here.
     */
    public synchronized VertexIdInternal assignId(VertexLabelInternal vertexLabel) {
        Preconditions.checkArgument(vertexLabel.hasStandardId(), "Vertex label '%s' does not have a standard id", vertexLabel.name());
        if (nextMemberId < 0) {
            communityId = (int) builderProvider.get().idUpperBound(Integer.MAX_VALUE)
                                                .idInitialValue(1)
                                                .partitionHash(-3)
                                                .datacenterId((short) 0)
                                                .ordinaryConsistency(ConsistencyLevel.QUORUM)
                                                .serialConsistency(ConsistencyLevel.SERIAL)
                                                .build()
                                                .getBlock(1).getId(0);
            nextMemberId = 0;
        }
        return new VertexIdInternalStandardImpl(vertexLabel, communityId, nextMemberId++);
    }
}
