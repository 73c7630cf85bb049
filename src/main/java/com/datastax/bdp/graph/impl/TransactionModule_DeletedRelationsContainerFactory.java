package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#deletedRelationsContainer} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_DeletedRelationsContainerFactory {

    private TransactionModule_DeletedRelationsContainerFactory() {
    }

    public static Factory<DeletedRelationsContainer> create(final TransactionModule module) {
        return () -> module.deletedRelationsContainer();
    }
}
