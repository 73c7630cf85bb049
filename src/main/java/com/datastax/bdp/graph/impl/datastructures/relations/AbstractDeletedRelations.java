/*
 * Keeps a transaction's deleted relations keyed by GlobalRelationId in a map the subclass
 * supplies, limited to maxCapacity entries; values is the map's own view, not a copy, so it
 * reflects later puts.
 */
package com.datastax.bdp.graph.impl.datastructures.relations;

import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.id.global.GlobalRelationId;

import java.util.Collection;
import java.util.Map;

/**
 * Deleted relations in a map of at most maxCapacity entries.
 */
public abstract class AbstractDeletedRelations implements DeletedRelationsContainer {

    private final Map<GlobalRelationId, DsegRelation> relations;
    private final int maxCapacity;

    protected AbstractDeletedRelations(Map<GlobalRelationId, DsegRelation> relations, int maxCapacity) {
        this.relations = relations;
        this.maxCapacity = maxCapacity;
    }

    @Override
    public Collection<DsegRelation> values() {
        return relations.values();
    }

    @Override
    public boolean containsKey(GlobalRelationId relationId) {
        return relations.containsKey(relationId);
    }

    @Override
    public boolean isEmpty() {
        return relations.isEmpty();
    }

    @Override
    public void put(GlobalRelationId relationId, DsegRelation relation) {
        // A re-put moves the entry to the end of an ordered map.
        relations.remove(relationId);
        // Because the old entry was removed first, re-putting an id already held does not hit the
        // limit: with maxCapacity 2 holding a and b, put(a) drops a, sees size 1, and stores a
        // again.
        if (relations.size() >= maxCapacity) {
            throw new IllegalStateException(String.format("Transaction holds too many %s: at most %d", RESOURCE_DESCRIPTION, maxCapacity));
        }
        // Only reached when under the limit, so a failed put leaves the map without the old entry
        // for that id.
        relations.put(relationId, relation);
    }
}
