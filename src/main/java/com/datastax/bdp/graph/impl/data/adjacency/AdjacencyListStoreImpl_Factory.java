/*
 * Creates `AdjacencyListStoreImpl` instances for dependency injection from seven providers.
 * Nothing is resolved when the factory is built. Every `get()` asks each provider anew and passes
 * the values to the store constructor in a fixed order: cache, keyspace, executor, data store,
 * schema, statement messenger, optional user. The static `create` method is the usual way to
 * obtain an instance.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;

public final class AdjacencyListStoreImpl_Factory
    implements Factory<AdjacencyListStoreImpl> {
  private final Provider<AdjacencyListStoreCache> cacheProvider;

  private final Provider<String> keyspaceProvider;

  private final Provider<ExecutorService> executorProvider;

  private final Provider<DataStore> dataStoreProvider;

  private final Provider<SchemaInternal> schemaProvider;

  private final Provider<StatementMessenger> statementMessengerProvider;

  private final Provider<Optional<AuthenticatedUser>> userProvider;

  public AdjacencyListStoreImpl_Factory(
      Provider<AdjacencyListStoreCache> cacheProvider,
      Provider<String> keyspaceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<SchemaInternal> schemaProvider,
      Provider<StatementMessenger> statementMessengerProvider,
      Provider<Optional<AuthenticatedUser>> userProvider) {
    // These null checks run only when Java assertions are enabled. Otherwise a null provider fails
    // later, at `get()`.
    assert cacheProvider != null;
    this.cacheProvider = cacheProvider;
    assert keyspaceProvider != null;
    this.keyspaceProvider = keyspaceProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
    assert schemaProvider != null;
    this.schemaProvider = schemaProvider;
    assert statementMessengerProvider != null;
    this.statementMessengerProvider = statementMessengerProvider;
    assert userProvider != null;
    this.userProvider = userProvider;
  }

  @Override
  public AdjacencyListStoreImpl get() {
    return
        new AdjacencyListStoreImpl(
            cacheProvider.get(),
            keyspaceProvider.get(),
            executorProvider.get(),
            dataStoreProvider.get(),
            schemaProvider.get(),
            statementMessengerProvider.get(),
            userProvider.get());
  }

  /**
   * Takes the providers in the same order as the constructor and passes them through unchanged.
   */
  public static Factory<AdjacencyListStoreImpl> create(
      Provider<AdjacencyListStoreCache> cacheProvider,
      Provider<String> keyspaceProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<SchemaInternal> schemaProvider,
      Provider<StatementMessenger> statementMessengerProvider,
      Provider<Optional<AuthenticatedUser>> userProvider) {
    return new AdjacencyListStoreImpl_Factory(cacheProvider,
        keyspaceProvider,
        executorProvider,
        dataStoreProvider,
        schemaProvider,
        statementMessengerProvider,
        userProvider);
  }
}
