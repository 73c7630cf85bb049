/*
 * Dagger factory that builds a new SchemaMigrations on each get call from five stored providers:
 * data store, keyspace name, shared data, object mapper and DDL query builder factory. The
 * constructor asserts each provider is not null, and get passes their values positionally to
 * SchemaMigrations.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.Factory;

public final class SchemaMigrations_Factory implements Factory<SchemaMigrations> {
  private final Provider<DataStore> dataStoreProvider;

  /**
   * Plain String binding taken as the keyspace name.
   */
  private final Provider<String> keyspaceProvider;

  private final Provider<SharedData> sharedDataProvider;

  private final Provider<ObjectMapper> objectMapperProvider;

  private final Provider<DDLQueryBuilder.Factory> ddlFactoryProvider;

  public SchemaMigrations_Factory(
      Provider<DataStore> dataStoreProvider,
      Provider<String> keyspaceProvider,
      Provider<SharedData> sharedDataProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<DDLQueryBuilder.Factory> ddlFactoryProvider) {
    // These checks are active only with assertions enabled, so without them a null provider fails
    // at the first get.
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
    assert keyspaceProvider != null;
    this.keyspaceProvider = keyspaceProvider;
    assert sharedDataProvider != null;
    this.sharedDataProvider = sharedDataProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert ddlFactoryProvider != null;
    this.ddlFactoryProvider = ddlFactoryProvider;
  }

  @Override
  public SchemaMigrations get() {
    // The argument order must match SchemaMigrations' constructor. Because the providers are asked
    // again on every call, nothing from an earlier call is shared unless a provider itself returns
    // the same instance.
    return new SchemaMigrations(
        dataStoreProvider.get(),
        keyspaceProvider.get(),
        sharedDataProvider.get(),
        objectMapperProvider.get(),
        ddlFactoryProvider.get());
  }

  /**
   * Static shorthand that forwards the five providers to the constructor unchanged.
   */
  public static Factory<SchemaMigrations> create(
      Provider<DataStore> dataStoreProvider,
      Provider<String> keyspaceProvider,
      Provider<SharedData> sharedDataProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<DDLQueryBuilder.Factory> ddlFactoryProvider) {
    return new SchemaMigrations_Factory(
        dataStoreProvider,
        keyspaceProvider,
        sharedDataProvider,
        objectMapperProvider,
        ddlFactoryProvider);
  }
}
