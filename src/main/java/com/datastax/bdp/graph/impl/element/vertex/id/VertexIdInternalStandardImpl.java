/*
 * Stores a standard id as a two-element sub-id array, community id first and member id second,
 * boxed as Integer and Long. The getters unbox them from those positions.
 */
package com.datastax.bdp.graph.impl.element.vertex.id;

import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

/**
 * The standard vertex id: a community id and a member id.
 */
public class VertexIdInternalStandardImpl extends VertexIdInternalGeneralImpl {

    public VertexIdInternalStandardImpl(VertexLabelInternal vertexLabel, int communityId, long memberId) {
        super(vertexLabel, new Object[]{communityId, memberId});
    }

    public int getCommunityId() {
        return (Integer) getSubIds()[0];
    }

    public long getMemberId() {
        return (Long) getSubIds()[1];
    }
}
