/*
 * Wraps an int schema id as a value that equals another SchemaIdImpl only with the same number,
 * hashes to that number and prints as it; Jackson writes and reads it as the bare int.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * A schema id; written as its bare number, in JSON and in CQL text.
 */
public final class SchemaIdImpl implements SchemaIdInternal {

    private final int id;

    @JsonCreator
    public SchemaIdImpl(int id) {
        this.id = id;
    }

    @JsonValue
    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SchemaIdImpl && ((SchemaIdImpl) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
