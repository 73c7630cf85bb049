/*
 * Adapts TransactionModule.adjacencyListStore to a Dagger Factory. Each get fetches an
 * AdjacencyListStoreImpl from storeProvider and passes it to the module, whose result becomes the
 * AdjacencyListStore binding.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreImpl;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#adjacencyListStore} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_AdjacencyListStoreFactory {

    private TransactionModule_AdjacencyListStoreFactory() {
    }

    public static Factory<AdjacencyListStore> create(final TransactionModule module, final Provider<AdjacencyListStoreImpl> storeProvider) {
        // storeProvider is read inside the lambda, so a fresh lookup happens on each get, not once
        // at create.
        return () -> module.adjacencyListStore(storeProvider.get());
    }
}
