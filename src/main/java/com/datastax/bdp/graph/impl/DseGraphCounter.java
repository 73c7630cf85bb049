/*
 * Keeps a reference count per graph name in a thread-safe multiset: increment adds one occurrence,
 * decrement removes one, count returns zero for a name never added, and getKeyspaceNames returns
 * the multiset's element set, holding the names whose count is above zero.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.com.google.common.collect.ConcurrentHashMultiset;
import com.datastax.dse.byos.shade.com.google.common.collect.Multiset;

import java.util.Set;

public class DseGraphCounter {
    private final Multiset<String> graphNameToRefCount = ConcurrentHashMultiset.create();

    public void increment(final String graphName) {
        graphNameToRefCount.add(graphName);
    }

    public void decrement(final String graphName) {
        graphNameToRefCount.remove(graphName);
    }

    public int count(final String graphName) {
        return graphNameToRefCount.count(graphName);
    }

    public Set<String> getKeyspaceNames() {
        return graphNameToRefCount.elementSet();
    }
}
