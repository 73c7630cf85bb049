/*
 * Adapts TransactionModule.indexCache to a Dagger Factory. Each provider is wrapped in a
 * DoubleCheckLazy, so the module method can use one cache type without constructing the other.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.datastructures.indexcache.ConcurrentTransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.SimpleTransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.DoubleCheckLazy;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#indexCache} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_IndexCacheFactory {

    private TransactionModule_IndexCacheFactory() {
    }

    public static Factory<TransactionIndexCache> create(final TransactionModule module, final Provider<SimpleTransactionIndexCache> simpleProvider, final Provider<ConcurrentTransactionIndexCache> concurrentProvider) {
        // A new pair of lazies is made on every get. A lazy calls its provider at most once, and
        // only if asked, but that memo lasts for this single module call.
        return () -> module.indexCache(DoubleCheckLazy.create(simpleProvider), DoubleCheckLazy.create(concurrentProvider));
    }
}
