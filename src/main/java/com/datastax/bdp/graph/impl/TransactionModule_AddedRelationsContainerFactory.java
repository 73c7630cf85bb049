package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#addedRelationsContainer} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_AddedRelationsContainerFactory {

    private TransactionModule_AddedRelationsContainerFactory() {
    }

    public static Factory<AddedRelationsContainer> create(final TransactionModule module) {
        return () -> module.addedRelationsContainer();
    }
}
