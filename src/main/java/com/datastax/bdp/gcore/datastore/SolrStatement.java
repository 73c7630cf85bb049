/*
 * Describes a search-core change as one of three operations. Static factories fix which fields
 * each operation carries, and an options type records only an optional executor.
 */
package com.datastax.bdp.gcore.datastore;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

public interface SolrStatement extends Statement
{
  public enum Operation
  {
    Create, Reload, Unload;
  }

  /**
   * Construction goes only through std(). async stores the executor on the same instance and
   * recasts its result type to a future, so it returns the receiver itself.
   */
  class Options<R> implements Statement.Options<R, SolrStatement>
  {
    private ExecutorService executor;

    private Options()
    {
    }

    @Override
    public Class resultType()
    {
      // Throws on every call, so nothing may rely on a result type for Solr statements.
      throw new UnsupportedOperationException();
    }

    @Override
    public ExecutorService executor()
    {
      return executor;
    }

    @SuppressWarnings("unchecked")
    public Options<CompletableFuture<R>> async(ExecutorService executor)
    {
      this.executor = executor;
      return (Options<CompletableFuture<R>>) this;
    }

    /**
     * Creates the basic Solr statement options. Assumes the statement returns
     * no records.
     */
    public static Options<Void> std()
    {
      return new Options<>();
    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o)
        return true;
      if (!(o instanceof Options))
        return false;
      Options<?> options = (Options<?>) o;
      return Objects.equals(executor, options.executor);
    }

    @Override
    public int hashCode()
    {
      return Objects.hash(executor);
    }
  }

  static SolrStatementImpl create(String coreName, String solrConfig, String solrSchema)
  {
    // Create always requests a reindex. Reload carries no config, and unload carries neither
    // config nor schema, so those fields stay null.
    return new SolrStatementImpl(Operation.Create, coreName, solrConfig, solrSchema, true);
  }

  static SolrStatementImpl reload(String coreName, String solrSchema, boolean reindex)
  {
    return new SolrStatementImpl(Operation.Reload, coreName, null, solrSchema, reindex);
  }

  static SolrStatementImpl unload(String coreName)
  {
    return new SolrStatementImpl(Operation.Unload, coreName, null, null, false);
  }

  Operation getOperation();

  String coreName();

  String solrConfig();

  String solrSchema();

  boolean requiresReindex();
}
