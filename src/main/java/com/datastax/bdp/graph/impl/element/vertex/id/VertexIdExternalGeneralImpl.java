package com.datastax.bdp.graph.impl.element.vertex.id;

import org.apache.tinkerpop.gremlin.structure.T;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The public form of a vertex id: {label=..., key=value, ...}, which ElementIdMapper parses back.
 */
public class VertexIdExternalGeneralImpl extends LinkedHashMap<String, Object> {

    public VertexIdExternalGeneralImpl(String vertexLabel, Iterable<String> idPropertyKeyNames, VertexIdInternal vertexId) {
        put(T.label.name(), vertexLabel);
        Iterator<String> names = idPropertyKeyNames.iterator();
        for (Object subId : vertexId.getSubIds()) {
            put(names.next(), subId);
        }
    }
}
