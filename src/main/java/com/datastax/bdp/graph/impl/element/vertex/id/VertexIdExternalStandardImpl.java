/*
 * Builds the public map form of a standard vertex id. It is a LinkedHashMap, so the label name
 * comes first, then the community id and then the member id, in that insertion order.
 */
package com.datastax.bdp.graph.impl.element.vertex.id;

import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;

import org.apache.tinkerpop.gremlin.structure.T;

import java.util.LinkedHashMap;

/**
 * The public form of a standard vertex id: {label=..., community_id=..., member_id=...}.
 */
public class VertexIdExternalStandardImpl extends LinkedHashMap<String, Object> {

    public VertexIdExternalStandardImpl(String vertexLabel, VertexIdInternalStandardImpl vertexId) {
        put(T.label.name(), vertexLabel);
        put(ColumnDefinitions.COMMUNITY_ID.name(), vertexId.getCommunityId());
        put(ColumnDefinitions.MEMBER_ID.name(), vertexId.getMemberId());
    }
}
