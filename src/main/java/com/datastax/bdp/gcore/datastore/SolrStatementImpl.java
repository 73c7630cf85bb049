/*
 * Carries one search-core operation and turns it into a deferred action. getSupplier returns a
 * Supplier that, when called, writes resources and then creates, reloads or unloads the core
 * through the resource manager and core container singletons. Create and Reload share one options
 * builder driven by the reindex flag, while Unload uses its own options that delete the core's
 * data and resources. The supplier always yields null.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.search.solr.core.CassandraCoreContainer;
import com.datastax.bdp.search.solr.core.CassandraCoreRequestOptions;
import com.datastax.bdp.search.solr.core.SolrCoreResourceManager;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrStatementImpl extends AbstractStatement implements SolrStatement
{
  private final SolrStatement.Operation operation;
  private final String coreName;
  private final String solrConfig;
  private final String solrSchema;
  /**
   * Feeds the create and reload options; the unload options ignore it.
   */
  private final boolean reindex;

  private static final Logger log = LoggerFactory.getLogger(SolrStatementImpl.class);

  @Override
  public Operation getOperation()
  {
    return operation;
  }

  @Override
  public String coreName()
  {
    return coreName;
  }

  @Override
  public String solrConfig()
  {
    return solrConfig;
  }

  @Override
  public String solrSchema()
  {
    return solrSchema;
  }

  protected SolrStatementImpl(SolrStatement.Operation operation,
                              String coreName,
                              String solrConfig,
                              String solrSchema,
                              boolean reindex)
  {
    this.operation = operation;
    this.coreName = coreName;
    this.solrConfig = solrConfig;
    this.solrSchema = solrSchema;
    this.reindex = reindex;
  }

  /**
   * Sets distributed on, with recovery, delete-all and resource generation off, and an empty
   * core-options YAML string. Create and Reload write schema.xml themselves before calling into
   * the core.
   */
  private CassandraCoreRequestOptions createSolrCoreOptions()
  {
    return new CassandraCoreRequestOptions.Builder().setDistributed(true)
                                                    .setRecovery(false)
                                                    .setDeleteAll(false)
                                                    .setReindex(reindex)
                                                    .setGenerateResources(false)
                                                    .setCoreOptionsYamlFileString("")
                                                    .build();
  }

  private CassandraCoreRequestOptions unloadSolrCoreOptions()
  {
    // Sets the distributed flag and asks for both the core's data directory and its stored
    // resources to be deleted.
    return new CassandraCoreRequestOptions.Builder().setDistributed(true)
                                                    .setDeleteDataDir(true)
                                                    .setDeleteResources(true)
                                                    .build();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof SolrStatementImpl))
      return false;
    SolrStatementImpl that = (SolrStatementImpl) o;
    return operation == that.operation &&
           Objects.equals(coreName, that.coreName) &&
           Objects.equals(solrConfig, that.solrConfig) &&
           Objects.equals(solrSchema, that.solrSchema) &&
           Objects.equals(reindex, that.reindex);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(operation, coreName, solrConfig, solrSchema, reindex);
  }

  @Override
  public String toString()
  {
    // The core name and reindex flag are not printed, and a null config or schema prints as
    // "null". An Unload, for example, gives "Unload\nnull\nnull".
    return operation + "\n" + solrConfig + "\n" + solrSchema;
  }

  @Override
  protected Supplier getSupplier(DataStore dataStore, Statement.Options options)
  {
    // Nothing runs until the supplier is invoked, and the dataStore and options arguments are not
    // used.
    return () ->
    {
      SolrCoreResourceManager solrManager = SolrCoreResourceManager.getInstance();
      CassandraCoreContainer coreContainer = CassandraCoreContainer.getInstance();
      switch (operation)
      {
        case Create:
          // The schema is written first, then the config, and both before createCore, so the core
          // is created from the new resources.
          solrManager.writeResource(coreName, "schema.xml", solrSchema);
          solrManager.writeResource(coreName, "solrconfig.xml", solrConfig);
          solrManager.createCore(coreName, createSolrCoreOptions());
          break;
        case Reload:
          // Reload requires an existing core and fails with IllegalStateException otherwise. Only
          // schema.xml is rewritten, and the stored solrconfig.xml is kept.
          Preconditions.checkState(coreContainer.exists(coreName));
          solrManager.writeResource(coreName, "schema.xml", solrSchema);
          solrManager.reloadCore(coreName, createSolrCoreOptions());
          break;
        case Unload:
          // A missing core only logs a warning, and the unload call still runs.
          if (!coreContainer.exists(coreName))
            log.warn("Core {} does not appear to exist; attempting to unload it anyway", coreName);
          solrManager.unloadCore(coreName, unloadSolrCoreOptions());
          break;
        default:
          throw new AssertionError("Unknown operation");
      }
      return null;
    };
  }

  @Override
  public boolean requiresReindex()
  {
    return reindex;
  }

  @Override
  public String toCompactString()
  {
    return toString();
  }

  @Override
  public StatementType getType()
  {
    // Every operation, Unload included, reports this same type.
    return StatementType.SearchSchemaAltering;
  }
}
