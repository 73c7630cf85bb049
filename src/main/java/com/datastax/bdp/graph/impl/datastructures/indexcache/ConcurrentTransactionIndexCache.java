package com.datastax.bdp.graph.impl.datastructures.indexcache;

import com.datastax.dse.byos.shade.javax.inject.Inject;

/**
 * The index cache for a transaction that several threads share.
 */
public class ConcurrentTransactionIndexCache implements TransactionIndexCache {

    @Inject
    public ConcurrentTransactionIndexCache() {
    }
}
