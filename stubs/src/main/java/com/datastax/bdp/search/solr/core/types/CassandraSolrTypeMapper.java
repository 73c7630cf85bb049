/*
 * Stand-in for the search engine's mapping of column types to field types (the search engine is not
 * rebuilt here).
 */
package com.datastax.bdp.search.solr.core.types;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.solr.schema.FieldType;

public interface CassandraSolrTypeMapper {
    /**
     * @param asString whether the column is to be indexed as one string
     */
    Class<? extends FieldType> mapToSolrType(Class<? extends AbstractType> cassandraType, boolean asString);
}
