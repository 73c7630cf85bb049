package com.datastax.bdp.graph.impl.tinkerpop;

import org.apache.tinkerpop.gremlin.structure.T;

import java.util.Map;

/**
 * Helpers over element key/values.
 */
public final class ElementHelper {

    private ElementHelper() {
    }

    /**
     * The vertex label named in the map under "label" (or T.label), else the default.
     */
    public static String getVertexLabel(Map<String, ?> keyValues, String defaultLabel) {
        Object label = keyValues.get(T.label.getAccessor());
        if (label == null) label = keyValues.get(T.label.toString());
        return label == null ? defaultLabel : String.valueOf(label);
    }
}
