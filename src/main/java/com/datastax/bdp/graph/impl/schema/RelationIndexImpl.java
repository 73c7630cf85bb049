/*
 * Abstract base for a schema index over a set of indexed property keys, whose parent in the schema
 * tree is a vertex label. An instance is built by Jackson through the no-arg constructor, by the
 * package constructor from an id, name and key set, or by copying another index under a given
 * vertex label. The key set is shown to callers only as a read-only view.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationIndex;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class RelationIndexImpl extends NamedSchemaElement implements RelationIndex
{
    /**
     * Marked as the managed (forward) side of a Jackson back-reference pair, and read into a
     * LinkedHashSet so the key order in the JSON is kept.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<IndexedPropertyKeyInternal> propertyKeys;

    // For Jackson
    RelationIndexImpl()
    {
    }

    RelationIndexImpl(final VertexLabelImpl vertexLabel, final SchemaIdInternal id, final String name,
                      final Set<IndexedPropertyKeyInternal> propertyKeys)
    {
        super(vertexLabel, id, name);
        this.propertyKeys = propertyKeys;
    }

    public RelationIndexImpl(final VertexLabelImpl vertexLabel, final RelationIndexImpl clone)
    {
        super(vertexLabel, clone);
        // The keys are read through the clone's unmodifiable view, and cloneKeys builds the set
        // this copy holds.
        this.propertyKeys = cloneKeys(clone.propertyKeys());
    }

    @Override
    public Set<? extends IndexedPropertyKeyInternal> propertyKeys()
    {
        // A new read-only wrapper is made on each call, so callers cannot add or remove keys
        // through it.
        return Collections.unmodifiableSet(propertyKeys);
    }

    @Override
    public VertexLabelImpl vertexLabel()
    {
        // The parent given to the super constructor is expected to be a VertexLabelImpl; any other
        // parent type fails here with ClassCastException.
        return (VertexLabelImpl) parent();
    }

    @Override
    public boolean supports(final PropertyKeyInternal propertyKey, final DsegPredicate predicate)
    {
        // Subclasses must override this to say whether the index can serve the predicate on the
        // key, because the base version always throws.
        throw new UnsupportedOperationException("Unsupported");
    }
}
