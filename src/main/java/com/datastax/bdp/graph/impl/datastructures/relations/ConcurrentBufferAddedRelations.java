package com.datastax.bdp.graph.impl.datastructures.relations;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Added relations of a transaction that several threads share.
 */
public class ConcurrentBufferAddedRelations extends AbstractAddedRelations {

    public ConcurrentBufferAddedRelations(int maxCapacity) {
        super(new ConcurrentLinkedQueue<>(), maxCapacity);
    }
}
