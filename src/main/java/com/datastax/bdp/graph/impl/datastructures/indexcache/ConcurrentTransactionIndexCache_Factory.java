/*
 * Supplies a new ConcurrentTransactionIndexCache on each get, from one shared enum constant that
 * create also returns.
 */
package com.datastax.bdp.graph.impl.datastructures.indexcache;

import dagger.internal.Factory;

/**
 * Builds {@link ConcurrentTransactionIndexCache}, in the form Dagger generates.
 */
public enum ConcurrentTransactionIndexCache_Factory implements Factory<ConcurrentTransactionIndexCache> {
    INSTANCE;

    @Override
    public ConcurrentTransactionIndexCache get() {
        return new ConcurrentTransactionIndexCache();
    }

    public static Factory<ConcurrentTransactionIndexCache> create() {
        return INSTANCE;
    }
}
