/*
 * Builds a Dagger factory whose get() fetches a VertexQueryExecutorImpl from its provider and
 * gives it to the module's vertexQueryExecutor method, which returns the executor as its interface
 * type.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutor;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutorImpl;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#vertexQueryExecutor} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_VertexQueryExecutorFactory {

    private TransactionModule_VertexQueryExecutorFactory() {
    }

    public static Factory<VertexQueryExecutor> create(final TransactionModule module, final Provider<VertexQueryExecutorImpl> executorProvider) {
        // The implementation is resolved anew at each get(); the module method decides what is
        // returned for it.
        return () -> module.vertexQueryExecutor(executorProvider.get());
    }
}
