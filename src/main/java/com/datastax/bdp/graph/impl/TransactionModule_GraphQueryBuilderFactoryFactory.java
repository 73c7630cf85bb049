/*
 * Adapts TransactionModule.graphQueryBuilderFactory to a Dagger Factory. Unlike most of the
 * sibling factories, it passes the four providers themselves rather than their values. Schema,
 * transaction context, query executor and index store are therefore resolved only when the module
 * code calls get on them.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutor;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#graphQueryBuilderFactory} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_GraphQueryBuilderFactoryFactory {

    private TransactionModule_GraphQueryBuilderFactoryFactory() {
    }

    public static Factory<GraphQueryBuilderFactory> create(final TransactionModule module, final Provider<SchemaInternal> schemaProvider, final Provider<TransactionContext> contextProvider, final Provider<GraphQueryExecutor<DsegElement>> executorProvider, final Provider<IndexStore> indexStoreProvider) {
        // Each provider reaches the module unresolved. No get happens here, so any dependency the
        // module never asks for is never constructed.
        return () -> module.graphQueryBuilderFactory(schemaProvider, contextProvider, executorProvider, indexStoreProvider);
    }
}
