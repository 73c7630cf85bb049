/*
 * Supplies AbstractDeletedRelations with a ConcurrentHashMap as its backing map and passes the
 * capacity limit through unchanged.
 */
package com.datastax.bdp.graph.impl.datastructures.relations;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A concurrent map implementation of {@link DeletedRelationsContainer}.
 */
public class ConcurrentDeletedRelations extends AbstractDeletedRelations {

    public ConcurrentDeletedRelations(int maxCapacity) {
        super(new ConcurrentHashMap<>(), maxCapacity);
    }

}
