/*
 * Common contract for executable statements. It covers profiling hooks (setProfilingEvent,
 * maybeBeginProfileTracing, stopProfiling), a StatementType used for profiling, and a compact log
 * form. Options pairs a result type with an optional executor.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.events.EventTimer;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.function.Supplier;

public interface Statement
{

  /**
   * Statement types for profiling
   */
  enum StatementType
  {
    SelectTable,
    SelectView,
    SelectSearch, //search index query
    SelectSecondary,
    Update,
    Delete,
    LoggedBatch,
    UnloggedBatch,
    SchemaAltering,
    SearchSchemaAltering //search schema manipulation
  }

  void setProfilingEvent(EventTimer<? extends DatastoreQueryProfile> profilingEvent, Context context);
  void stopProfiling();
  void maybeBeginProfileTracing(Supplier<UUID> uuidSupplier);

  interface Options<R, S extends Statement>
  {
    Class<R> resultType();

    ExecutorService executor();
  }

  StatementType getType();

  String toCompactString();

}
