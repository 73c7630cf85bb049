/*
 * Shared base for a vertex label's indexes. It keeps an insertion-ordered set of indexed property
 * keys under the label that is its parent, and lets subclasses decide through supportsMutation
 * whether keys may be added or dropped. Each effective change calls setMutated, which marks this
 * index and its parents. The clone constructor copies the keys through cloneKeys.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the vertex indices: a named, ordered set of indexed keys on a vertex label. Only kinds
 * that support mutation take keys in or out after they are built.
 */
public abstract class AbstractVertexIndexImpl extends NamedSchemaElement implements VertexIndexInternal {

    /**
     * LinkedHashSet keeps keys in the order added, which propertyKeys and toString follow;
     * deserialization builds the same set type.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<IndexedPropertyKeyInternal> propertyKeys = new LinkedHashSet<>();

    public AbstractVertexIndexImpl() {
    }

    public AbstractVertexIndexImpl(VertexLabelImpl vertexLabel, SchemaIdInternal id, String name,
                                   Set<IndexedPropertyKeyInternal> propertyKeys) {
        super(vertexLabel, id, name);
        // The given set is kept by reference, not copied.
        this.propertyKeys = propertyKeys;
    }

    public AbstractVertexIndexImpl(VertexLabelImpl vertexLabel, AbstractVertexIndexImpl clone) {
        super(vertexLabel, clone);
        this.propertyKeys = cloneKeys(clone.propertyKeys);
    }

    protected abstract boolean supportsMutation();

    @Override
    public Set<? extends IndexedPropertyKeyInternal> propertyKeys() {
        // A read-only view, so changes have to go through addPropertyKey and removePropertyKey,
        // which keep the mutated flag up to date.
        return Collections.unmodifiableSet(propertyKeys);
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return (VertexLabelInternal) parent();
    }

    @Override
    public boolean addPropertyKey(IndexedPropertyKeyInternal indexedKey) {
        Preconditions.checkState(supportsMutation(), "Index '%s' does not take new property keys", name());
        // The key is wrapped in a new IndexedPropertyKeyImpl owned by this index; if the set
        // already holds an equal one, add returns false and the index is not marked.
        boolean added = propertyKeys.add(new IndexedPropertyKeyImpl(this, indexedKey));
        if (added)
            setMutated();
        return added;
    }

    @Override
    public void removePropertyKey(String name) {
        Preconditions.checkState(supportsMutation(), "Index '%s' does not drop property keys", name());
        // Removes every key with that name; an unknown name changes nothing and raises no error.
        if (propertyKeys.removeIf(p -> p.name().equals(name)))
            setMutated();
    }

    /**
     * Same kind, name and keys with the same index options.
     */
    @Override
    public boolean deepEquals(VertexIndexInternal other) {
        // The difference is checked in both directions, so the key comparison is symmetric:
        // neither set may hold a key the other lacks.
        return other != null && getType() == other.getType() && name().equals(other.name())
                && isUnique() == other.isUnique()
                && IndexedPropertyKeyInternal.difference(propertyKeys, other.propertyKeys()).isEmpty()
                && IndexedPropertyKeyInternal.difference(other.propertyKeys(), propertyKeys).isEmpty();
    }

    /**
     * The cache time of the label's properties.
     */
    @Override
    public Duration getCacheTime() {
        // Yields ZERO when the label has no untyped property cache configuration.
        return CacheConfigImpl.getUntypedCacheTime(vertexLabel(), RelationType.Category.PropertyKey);
    }

    @Override
    public void remove() {
        // The label owns its indexes, so removal is delegated to it.
        vertexLabel().removeIndex(this);
    }

    @Override
    public String toString() {
        return name() + propertyKeys;
    }
}
