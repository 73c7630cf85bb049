/*
 * Defines value types for implicit values: GRAPH_ID is backed by Map and GENERIC by Object. Their
 * only real behavior is reporting that Java class. Every backend type and conversion method throws
 * UnsupportedOperationException, and all capability checks return false. Because isString and
 * isGeometry are false, text and geo index options report these types as incompatible, and only
 * the default index option accepts them.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;

import java.util.Map;

import org.apache.cassandra.db.marshal.AbstractType;

public enum ImplicitValueType implements ValueTypeInternal {

    GRAPH_ID(Map.class),
    GENERIC(Object.class);

    private final Class clazz;

    ImplicitValueType(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * No backend or search form exists for these types; callers must not ask for one.
     */
    @Override
    public AbstractType getCassandraType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCQLType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toSolrString(Object graphObject) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object toCassandra(Object dse) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object toJava(Object cassandra) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class<?> asClass() {
        return clazz;
    }

    @Override
    public boolean isComparable() {
        return false;
    }

    @Override
    public boolean isGeometry() {
        return false;
    }

    @Override
    public boolean isString() {
        return false;
    }

}
