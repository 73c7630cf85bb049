/*
 * Supplies DDLQueryBuilder.Factory instances for dependency injection from a data store provider
 * and a Solr config provider. The constructor and create only store the providers; each get call
 * reads both providers again and builds a new factory.
 */
package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.SolrConfig;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

public final class DDLQueryBuilder$Factory_Factory implements Factory<DDLQueryBuilder.Factory>
{
  private final Provider<DataStore> datastoreProvider;

  private final Provider<SolrConfig> solrConfigProvider;

  public DDLQueryBuilder$Factory_Factory(
      Provider<DataStore> datastoreProvider, Provider<SolrConfig> solrConfigProvider)
  {
    assert datastoreProvider != null;
    this.datastoreProvider = datastoreProvider;
    assert solrConfigProvider != null;
    this.solrConfigProvider = solrConfigProvider;
  }

  @Override
  public DDLQueryBuilder.Factory get()
  {
    // The providers are read here rather than in the constructor, so each factory gets whatever
    // values the providers yield at call time.
    return new DDLQueryBuilder.Factory(datastoreProvider.get(), solrConfigProvider.get());
  }

  public static Factory<DDLQueryBuilder.Factory> create(
      Provider<DataStore> datastoreProvider, Provider<SolrConfig> solrConfigProvider)
  {
    return new DDLQueryBuilder$Factory_Factory(datastoreProvider, solrConfigProvider);
  }
}
