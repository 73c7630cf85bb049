package com.datastax.bdp.graph.impl.tinkerpop;

import org.apache.tinkerpop.gremlin.structure.T;

import java.util.LinkedHashMap;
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

    /**
     * The id with plain maps for its own maps (a vertex id's, nested in an edge id too): the form that
     * Gremlin Server's serializers write and that clients give back.
     */
    public static Map<String, Object> plainId(Map<String, Object> id) {
        Map<String, Object> plain = new LinkedHashMap<>(id);
        plain.replaceAll((key, value) -> value instanceof Map ? plainId((Map<String, Object>) value) : value);
        return plain;
    }
}
