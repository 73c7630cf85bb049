/*
 * Adapts TransactionModule.graphQueryExecutor to a Dagger Factory. Each get obtains a
 * GraphQueryExecutorImpl<DsegElement> from executorProvider and lets the module turn it into the
 * GraphQueryExecutor<DsegElement> binding.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutor;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutorImpl;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#graphQueryExecutor} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_GraphQueryExecutorFactory {

    private TransactionModule_GraphQueryExecutorFactory() {
    }

    public static Factory<GraphQueryExecutor<DsegElement>> create(final TransactionModule module, final Provider<GraphQueryExecutorImpl<DsegElement>> executorProvider) {
        // The impl is requested on every get, once per built executor.
        return () -> module.graphQueryExecutor(executorProvider.get());
    }
}
