/*
 * Dagger factory that holds twelve providers and builds a new SchemaImpl from their current values
 * on each get call. The constructor stores each provider after an assertion that it is not null.
 * The get method asks every provider in turn and passes the results positionally to SchemaImpl's
 * constructor. The static create method only forwards its arguments to the constructor.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

public final class SchemaImpl_Factory implements Factory<SchemaImpl> {
  /**
   * Supplies the shared-data handle that SchemaImpl receives as its first argument.
   */
  private final Provider<SharedData> schemaSharedDataProvider;

  /**
   * Supplies the id factory, for example a SchemaIdFactoryImpl, from which the schema draws new
   * element ids.
   */
  private final Provider<SchemaIdFactory> idFactoryProvider;

  private final Provider<Context> contextProvider;

  private final Provider<GraphContext> graphContextProvider;

  /**
   * Listener for shared-data changes, named for migrations, and passed through unchanged.
   */
  private final Provider<SharedData.Listener> migrationsListenerProvider;

  private final Provider<ObjectMapper> objectMapperProvider;

  private final Provider<Authorization> authorizationProvider;

  /**
   * Bound by the plain type String, so this is whichever String the component supplies for the
   * keyspace.
   */
  private final Provider<String> keyspaceProvider;

  /**
   * The user and query state are wrapped in Optional, so they may be absent and get still
   * succeeds.
   */
  private final Provider<Optional<AuthenticatedUser>> userProvider;

  private final Provider<Optional<QueryState>> queryStateProvider;

  /**
   * Executor service handed to SchemaImpl, and fetched anew on each get like every other
   * dependency.
   */
  private final Provider<ExecutorService> executorProvider;

  private final Provider<DataStore> dataStoreProvider;

  public SchemaImpl_Factory(
      Provider<SharedData> schemaSharedDataProvider,
      Provider<SchemaIdFactory> idFactoryProvider,
      Provider<Context> contextProvider,
      Provider<GraphContext> graphContextProvider,
      Provider<SharedData.Listener> migrationsListenerProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Authorization> authorizationProvider,
      Provider<String> keyspaceProvider,
      Provider<Optional<AuthenticatedUser>> userProvider,
      Provider<Optional<QueryState>> queryStateProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider surfaces
    // later as a NullPointerException inside get.
    assert schemaSharedDataProvider != null;
    this.schemaSharedDataProvider = schemaSharedDataProvider;
    assert idFactoryProvider != null;
    this.idFactoryProvider = idFactoryProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert graphContextProvider != null;
    this.graphContextProvider = graphContextProvider;
    assert migrationsListenerProvider != null;
    this.migrationsListenerProvider = migrationsListenerProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert authorizationProvider != null;
    this.authorizationProvider = authorizationProvider;
    assert keyspaceProvider != null;
    this.keyspaceProvider = keyspaceProvider;
    assert userProvider != null;
    this.userProvider = userProvider;
    assert queryStateProvider != null;
    this.queryStateProvider = queryStateProvider;
    assert executorProvider != null;
    this.executorProvider = executorProvider;
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public SchemaImpl get() {
    // Providers are queried in the same order as SchemaImpl's constructor parameters. Reordering
    // either side would pass values of matching type, such as two Optionals, into the wrong slots.
    // Every call yields whatever instances the providers return at that moment.
    return new SchemaImpl(
        schemaSharedDataProvider.get(),
        idFactoryProvider.get(),
        contextProvider.get(),
        graphContextProvider.get(),
        migrationsListenerProvider.get(),
        objectMapperProvider.get(),
        authorizationProvider.get(),
        keyspaceProvider.get(),
        userProvider.get(),
        queryStateProvider.get(),
        executorProvider.get(),
        dataStoreProvider.get());
  }

  /**
   * Static entry point used by generated component code, and equivalent to calling the constructor
   * with the same twelve providers.
   */
  public static Factory<SchemaImpl> create(
      Provider<SharedData> schemaSharedDataProvider,
      Provider<SchemaIdFactory> idFactoryProvider,
      Provider<Context> contextProvider,
      Provider<GraphContext> graphContextProvider,
      Provider<SharedData.Listener> migrationsListenerProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<Authorization> authorizationProvider,
      Provider<String> keyspaceProvider,
      Provider<Optional<AuthenticatedUser>> userProvider,
      Provider<Optional<QueryState>> queryStateProvider,
      Provider<ExecutorService> executorProvider,
      Provider<DataStore> dataStoreProvider) {
    return new SchemaImpl_Factory(
        schemaSharedDataProvider,
        idFactoryProvider,
        contextProvider,
        graphContextProvider,
        migrationsListenerProvider,
        objectMapperProvider,
        authorizationProvider,
        keyspaceProvider,
        userProvider,
        queryStateProvider,
        executorProvider,
        dataStoreProvider);
  }
}
