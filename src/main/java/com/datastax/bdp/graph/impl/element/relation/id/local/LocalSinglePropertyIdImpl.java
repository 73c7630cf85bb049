package com.datastax.bdp.graph.impl.element.relation.id.local;

import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;

import java.util.UUID;

/**
 * The id of a single-cardinality property: a vertex holds at most one per key, so the id is made
 * from the key's id.
 */
public class LocalSinglePropertyIdImpl extends LocalRelationIdStandardImpl {

    public LocalSinglePropertyIdImpl(SchemaIdInternal propertyKeyId) {
        super(new UUID(0L, propertyKeyId.getId()));
    }
}
