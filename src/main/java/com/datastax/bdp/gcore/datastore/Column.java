package com.datastax.bdp.gcore.datastore;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * This class represents an entity column
 */

public class Column<T> implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Type of a column within a key.
     */
    public static enum Type
    {
        ROUTING, PARTITION, CLUSTERING, NONE
    }

    /**
     * An array of all column types that form parts of a primary
     * key (partition, clustering, etc..).
     */
    public static final Type[] ID_TYPES = { Type.ROUTING, Type.PARTITION, Type.CLUSTERING };

    /**
     * A special column for Solr queries, used as a pseudo-column for queries.
     */
    public static final Column SOLR_CQL_COLUMN = new Column<String>("solr_query", BasicValueTypeInternal.Text, Type.NONE);

    private final String name;
    private final Type columnType;
    private final ValueTypeInternal valueType;

    public Column(String name, ValueTypeInternal valueType, Type columnType)
    {
        // The name must be non-blank and both types non-null, or an IllegalArgumentException is
        // thrown.
        Preconditions.checkArgument(StringUtils.isNotBlank(name) && columnType != null && valueType != null);
        this.name = name;
        this.valueType = valueType;
        this.columnType = columnType;
    }

    public String name()
    {
        return name;
    }

    /**
     * Unlike name(), this escapes the name through DataStore.escapeName for use in CQL text.
     */
    public String cqlName()
    {
        return DataStore.escapeName(name);
    }

    public String cqlType()
    {
        return valueType.getCQLType();
    }

    public ValueTypeInternal valueType()
    {
        return valueType;
    }

    public Type columnType()
    {
        return columnType;
    }

    @Override
    public int hashCode()
    {
        // Hashing and equality use the name only, so two columns with the same name but different
        // types are equal.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null || !(other instanceof Column)) return false;
        return name.equals(((Column) other).name);
    }

    @Override
    public String toString()
    {
        return name + "," + columnType() + "," + valueType();
    }
}
