package com.datastax.bdp.cassandra.cql3.statements;

import org.apache.cassandra.cql3.CQLStatement;

/**
 * A CQL statement that alters a search index (rather than the table schema).
 */
public interface SearchIndexStatement extends CQLStatement
{
}
