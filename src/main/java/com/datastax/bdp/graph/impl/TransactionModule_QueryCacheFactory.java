/*
 * Builds a Dagger factory whose get() reads the use-caches flag from its provider and passes it to
 * the module's queryCache method, which returns the index query cache.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#queryCache} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_QueryCacheFactory {

    private TransactionModule_QueryCacheFactory() {
    }

    public static Factory<Cache<IndexQuery, IndexResultSet>> create(final TransactionModule module, final Provider<Boolean> useCachesProvider) {
        // The flag is read at each get(), so the cache the module returns follows the flag's value
        // at that moment, not at the time create was called.
        return () -> module.queryCache(useCachesProvider.get());
    }
}
