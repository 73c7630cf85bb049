package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#schema} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_SchemaFactory {

    private TransactionModule_SchemaFactory() {
    }

    public static Factory<SchemaInternal> create(final TransactionModule module, final Provider<SchemaImpl> schemaProvider) {
        return () -> module.schema(schemaProvider.get());
    }
}
