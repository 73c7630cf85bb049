package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.graph.api.model.ValueType;

import org.apache.cassandra.db.marshal.AbstractType;

/**
 * A graph value type as the datastore sees it: its Cassandra type and CQL name, and the conversions
 * of its values to and from Cassandra and into Solr strings.
 */
public interface ValueTypeInternal extends ValueType
{
    AbstractType getCassandraType();

    String getCQLType();

    <T> T toCassandra(Object dse);

    <T> T toJava(Object cassandra);

    String toSolrString(Object graphObject);

    Class<?> asClass();

    boolean isComparable();

    boolean isGeometry();

    boolean isString();

    String name();
}
