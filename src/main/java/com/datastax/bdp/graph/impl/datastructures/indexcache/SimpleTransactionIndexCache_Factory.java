/*
 * Supplies a new SimpleTransactionIndexCache on each get, from one shared enum constant that
 * create also returns.
 */
package com.datastax.bdp.graph.impl.datastructures.indexcache;

import dagger.internal.Factory;

/**
 * Builds {@link SimpleTransactionIndexCache}, in the form Dagger generates.
 */
public enum SimpleTransactionIndexCache_Factory implements Factory<SimpleTransactionIndexCache> {
    INSTANCE;

    @Override
    public SimpleTransactionIndexCache get() {
        return new SimpleTransactionIndexCache();
    }

    public static Factory<SimpleTransactionIndexCache> create() {
        return INSTANCE;
    }
}
