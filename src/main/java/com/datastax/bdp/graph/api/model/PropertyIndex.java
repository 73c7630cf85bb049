package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.util.Set;

/**
 * An index of a vertex label's multiple property by one of its meta-properties.
 */
public interface PropertyIndex extends Named {

    Set<? extends IndexedPropertyKey> propertyKeys();

    VertexLabel vertexLabel();

    PropertyKey propertyKey();

    interface Builder {
        Builder byMetaPropertyKey(String propertyKey);

        Builder ifNotExists();

        PropertyIndex add();
    }
}
