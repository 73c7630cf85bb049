package com.datastax.bdp.graph.impl.datastructures.relations;

/**
 * Added relations of a transaction that several threads share.
 */
public class ConcurrentBufferAddedRelations implements AddedRelationsContainer {

    private final int maxCapacity;

    public ConcurrentBufferAddedRelations(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }
}
