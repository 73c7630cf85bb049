/*
 * Supplies IndexStoreImpl instances for Dagger. Each get call pulls a value from every provider
 * and passes them to the constructor in the order cache, keyspace, executor, data store. The
 * factory only holds the providers, so whether instances or dependencies are shared is decided by
 * those providers.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

import java.util.concurrent.ExecutorService;

public final class IndexStoreImpl_Factory implements Factory<IndexStoreImpl> {
  private final Provider<IndexStoreCache> cacheProvider;
  private final Provider<String> keyspaceProvider;
  private final Provider<ExecutorService> executorProvider;
  private final Provider<DataStore> dataStoreProvider;

  public IndexStoreImpl_Factory(
      Provider<IndexStoreCache> cacheProvider,
      Provider<String> keyspaceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider) {
    // Null providers are rejected only when assertions are enabled; otherwise a null shows up on
    // the first get.
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert keyspaceProvider != null;
    this.keyspaceProvider = keyspaceProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public IndexStoreImpl get() {
    return new IndexStoreImpl(
        cacheProvider.get(),
        keyspaceProvider.get(),
        executorProvider.get(),
        dataStoreProvider.get());
  }

  /**
   * Static entry point that does the same as the constructor.
   */
  public static Factory<IndexStoreImpl> create(
      Provider<IndexStoreCache> cacheProvider,
      Provider<String> keyspaceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider) {
    return new IndexStoreImpl_Factory(
        cacheProvider,
        keyspaceProvider,
        executorProvider,
        dataStoreProvider);
  }
}
