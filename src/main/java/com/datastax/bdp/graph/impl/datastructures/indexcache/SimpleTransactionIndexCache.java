package com.datastax.bdp.graph.impl.datastructures.indexcache;

import com.datastax.dse.byos.shade.javax.inject.Inject;

/**
 * The index cache for a transaction that one thread uses.
 */
public class SimpleTransactionIndexCache implements TransactionIndexCache {

    @Inject
    public SimpleTransactionIndexCache() {
    }
}
