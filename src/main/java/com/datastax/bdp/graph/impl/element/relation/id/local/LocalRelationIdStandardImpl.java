/*
 * Wraps a UUID; it equals any LocalRelationId with the same UUID, such as a
 * LocalSinglePropertyIdImpl, and hashes and prints as that UUID.
 */
package com.datastax.bdp.graph.impl.element.relation.id.local;

import java.util.UUID;

/**
 * A local relation id held as a UUID.
 */
public class LocalRelationIdStandardImpl implements LocalRelationId {

    private final UUID id;

    public LocalRelationIdStandardImpl(UUID id) {
        this.id = id;
    }

    @Override
    public UUID asUUID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalRelationId && id.equals(((LocalRelationId) o).asUUID());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
