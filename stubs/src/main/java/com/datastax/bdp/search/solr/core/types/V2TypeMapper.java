/*
 * Stand-in for the search engine's column-to-field type mapping (the search engine is not rebuilt
 * here): numbers to Trie fields, text to TextField, geometries to the spatial prefix-tree field,
 * everything else, and any column indexed as a string, to StrField.
 */
package com.datastax.bdp.search.solr.core.types;

import java.util.HashMap;
import java.util.Map;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.AsciiType;
import org.apache.cassandra.db.marshal.BooleanType;
import org.apache.cassandra.db.marshal.DoubleType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.LineStringType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.PointType;
import org.apache.cassandra.db.marshal.PolygonType;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.db.marshal.TimeUUIDType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.marshal.UUIDType;
import org.apache.solr.schema.BoolField;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.SpatialRecursivePrefixTreeFieldType;
import org.apache.solr.schema.StrField;
import org.apache.solr.schema.TextField;
import org.apache.solr.schema.TrieDateField;
import org.apache.solr.schema.TrieDoubleField;
import org.apache.solr.schema.TrieFloatField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.TrieLongField;
import org.apache.solr.schema.UUIDField;

public class V2TypeMapper implements CassandraSolrTypeMapper {
    private final Map<Class<? extends AbstractType>, Class<? extends FieldType>> types = new HashMap<>();

    private V2TypeMapper() {
        types.put(UTF8Type.class, TextField.class);
        types.put(AsciiType.class, TextField.class);
        types.put(Int32Type.class, TrieIntField.class);
        types.put(ShortType.class, TrieIntField.class);
        types.put(LongType.class, TrieLongField.class);
        types.put(TimeType.class, TrieLongField.class);
        types.put(FloatType.class, TrieFloatField.class);
        types.put(DoubleType.class, TrieDoubleField.class);
        types.put(TimestampType.class, TrieDateField.class);
        types.put(SimpleDateType.class, TrieDateField.class);
        types.put(BooleanType.class, BoolField.class);
        types.put(UUIDType.class, UUIDField.class);
        types.put(TimeUUIDType.class, UUIDField.class);
        types.put(PointType.class, SpatialRecursivePrefixTreeFieldType.class);
        types.put(LineStringType.class, SpatialRecursivePrefixTreeFieldType.class);
        types.put(PolygonType.class, SpatialRecursivePrefixTreeFieldType.class);
    }

    @Override
    public Class<? extends FieldType> mapToSolrType(Class<? extends AbstractType> cassandraType, boolean asString) {
        return asString ? StrField.class : types.getOrDefault(cassandraType, StrField.class);
    }

    public static class Factory {
        /**
         * @param legacy unused: this mapping has one form
         */
        public CassandraSolrTypeMapper make(boolean legacy) {
            return new V2TypeMapper();
        }
    }
}
