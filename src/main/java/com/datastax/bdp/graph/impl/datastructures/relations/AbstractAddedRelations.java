/*
 * Keeps a transaction's added relations in a collection the subclass supplies, refusing an add
 * once maxCapacity entries are held; getAll hands out an ArrayList copy.
 */
package com.datastax.bdp.graph.impl.datastructures.relations;

import com.datastax.bdp.graph.impl.element.relation.DsegRelation;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Added relations in a collection of at most maxCapacity entries.
 */
public abstract class AbstractAddedRelations implements AddedRelationsContainer {

    private final Collection<DsegRelation> relations;
    private final int maxCapacity;

    protected AbstractAddedRelations(Collection<DsegRelation> relations, int maxCapacity) {
        this.relations = relations;
        this.maxCapacity = maxCapacity;
    }

    @Override
    public void add(DsegRelation relation) {
        // The check runs before the add, so with maxCapacity 3 the fourth add throws; a relation
        // already held still counts again, since nothing checks for duplicates.
        if (relations.size() >= maxCapacity) {
            throw new IllegalStateException(String.format("Transaction holds too many %s: at most %d", RESOURCE_DESCRIPTION, maxCapacity));
        }
        relations.add(relation);
    }

    @Override
    public boolean remove(DsegRelation relation) {
        // Collection.remove drops one element equal to the argument; relations compare equal by
        // their assigned id.
        return relations.remove(relation);
    }

    @Override
    public Collection<DsegRelation> getAll() {
        return new ArrayList<>(relations);
    }

    @Override
    public boolean isEmpty() {
        return relations.isEmpty();
    }
}
