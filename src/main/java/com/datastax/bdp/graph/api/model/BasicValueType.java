package com.datastax.bdp.graph.api.model;

/**
 * The value types that a property key may have.
 */
public enum BasicValueType implements ValueType
{
    Boolean, Smallint, Int, Bigint, Float, Double, Decimal, Varint, Timestamp, Date, Time, Duration,
    Text, Uuid, Inet, Blob, Point, Linestring, Polygon
}
