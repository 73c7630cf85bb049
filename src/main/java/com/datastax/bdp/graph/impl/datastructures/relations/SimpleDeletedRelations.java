package com.datastax.bdp.graph.impl.datastructures.relations;

import java.util.LinkedHashMap;

/**
 * A simple map implementation of {@link DeletedRelationsContainer}.
 */
public class SimpleDeletedRelations extends AbstractDeletedRelations {

    /**
     * Backed by a LinkedHashMap, which keeps insertion order and is not thread-safe.
     */
    public SimpleDeletedRelations(int maxCapacity) {
        super(new LinkedHashMap<>(), maxCapacity);
    }

}
