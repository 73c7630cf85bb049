package com.datastax.bdp.graph.impl.datastructures.relations;

/**
 * Added relations of a transaction that one thread uses.
 */
public class SimpleAddedRelations implements AddedRelationsContainer {

    private final int maxCapacity;

    public SimpleAddedRelations(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }
}
