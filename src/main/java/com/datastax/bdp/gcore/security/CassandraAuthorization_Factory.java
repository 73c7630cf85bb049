/*
 * Dagger-style factory that builds a new CassandraAuthorization on each get() call, using the
 * DataStore the injected provider returns at that moment.
 */
package com.datastax.bdp.gcore.security;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

public final class CassandraAuthorization_Factory implements Factory<CassandraAuthorization> {
  private final Provider<DataStore> dataStoreProvider;

  public CassandraAuthorization_Factory(Provider<DataStore> dataStoreProvider) {
    // This is checked only when assertions are enabled; otherwise a null provider fails later, at
    // the first get().
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public CassandraAuthorization get() {
    // The provider is asked again on every call, so separate instances need not share one
    // DataStore.
    return new CassandraAuthorization(dataStoreProvider.get());
  }

  public static Factory<CassandraAuthorization> create(Provider<DataStore> dataStoreProvider) {
    return new CassandraAuthorization_Factory(dataStoreProvider);
  }
}
