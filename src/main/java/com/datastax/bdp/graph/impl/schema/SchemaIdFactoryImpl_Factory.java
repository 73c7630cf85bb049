/*
 * Dagger factory that stores an IdAllocator.Builder provider and builds a new SchemaIdFactoryImpl
 * from it on each get call. The static create method is shorthand for the constructor.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.id.allocator.IdAllocator;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

public final class SchemaIdFactoryImpl_Factory implements Factory<SchemaIdFactoryImpl> {
  private final Provider<IdAllocator.Builder> builderProvider;

  public SchemaIdFactoryImpl_Factory(Provider<IdAllocator.Builder> builderProvider) {
    assert builderProvider != null;
    this.builderProvider = builderProvider;
  }

  @Override
  public SchemaIdFactoryImpl get() {
    // No caching is done here, so each call builds two new allocators.
    return new SchemaIdFactoryImpl(builderProvider);
  }

  public static Factory<SchemaIdFactoryImpl> create(Provider<IdAllocator.Builder> builderProvider) {
    return new SchemaIdFactoryImpl_Factory(builderProvider);
  }
}
