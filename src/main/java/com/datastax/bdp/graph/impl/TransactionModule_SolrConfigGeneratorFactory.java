package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#solrConfigGenerator} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_SolrConfigGeneratorFactory {

    private TransactionModule_SolrConfigGeneratorFactory() {
    }

    public static Factory<DDLQueryBuilder.Factory> create(final TransactionModule module) {
        return () -> module.solrConfigGenerator();
    }
}
