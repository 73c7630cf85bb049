package com.datastax.bdp.graph.impl.datastructures.relations;

import java.util.ArrayList;

/**
 * Added relations of a transaction that one thread uses, in the order they were added.
 */
public class SimpleAddedRelations extends AbstractAddedRelations {

    public SimpleAddedRelations(int maxCapacity) {
        super(new ArrayList<>(), maxCapacity);
    }
}
