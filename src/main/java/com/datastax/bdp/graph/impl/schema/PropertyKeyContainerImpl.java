/*
 * Keeps the ordered set of property keys an element holds, each as a PropertyKeyReference owned by
 * this element, and resolves lookups against that set. Adds by name look the key up in the schema,
 * or have the schema create it, before attaching a reference. Adding and removing match by name
 * and mark the element mutated only when the set actually changes. Reads hand out an unmodifiable
 * view of the set.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyContainer;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named element that holds property keys, by reference to the schema's keys.
 */
public abstract class PropertyKeyContainerImpl extends NamedSchemaElement implements PropertyKeyContainer {

    /**
     * Insertion-ordered; Jackson reads it back as a LinkedHashSet so the order of keys survives a
     * round trip.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<PropertyKeyReference> propertyKeys = new LinkedHashSet<>();

    /**
     * No-arg form for Jackson deserialization.
     */
    public PropertyKeyContainerImpl() {
    }

    public PropertyKeyContainerImpl(SchemaElementInternal parent, SchemaIdInternal id, String name) {
        super(parent, id, name);
    }

    /**
     * Copies the clone into the given schema, with references of its own.
     */
    public PropertyKeyContainerImpl(SchemaInternal schema, PropertyKeyContainerImpl clone) {
        // The copy's parent is the target schema's root, making it a top-level element there; each
        // reference is rebuilt with this copy as its parent.
        super(schema.root(), clone);
        clone.propertyKeys.forEach(p -> propertyKeys.add(new PropertyKeyReference(this, p)));
    }

    @Override
    public Set<? extends PropertyKeyInternal> propertyKeys() {
        // A read-only view, not a copy: later adds and removes show through it.
        return Collections.unmodifiableSet(propertyKeys);
    }

    @Override
    public PropertyKeyInternal propertyKey(String name) {
        // Linear scan by name; a null name matches nothing and gives null.
        return propertyKeys.stream().filter(p -> p.name().equals(name)).findFirst().orElse(null);
    }

    @Override
    public PropertyKeyInternal propertyKey(SchemaIdInternal id) {
        return propertyKeys.stream().filter(p -> p.id().equals(id)).findFirst().orElse(null);
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality, String name, ValueTypeInternal valueType) {
        // The schema returns its existing key of that name, ignoring the given cardinality and
        // type, or builds a new one; either way this element then holds it.
        return addPropertyKey(schema().getOrCreatePropertyKey(cardinality, name, valueType));
    }

    /**
     * Unknown names are refused.
     */
    @Override
    public PropertyKeyInternal addPropertyKey(String name) {
        PropertyKeyInternal propertyKey = schema().propertyKey(name);
        Preconditions.checkArgument(propertyKey != null, "Unknown property key '%s'", name);
        return addPropertyKey(propertyKey);
    }

    /**
     * Returns the key as this element holds it; adding a key twice keeps the first.
     */
    public PropertyKeyInternal addPropertyKey(PropertyKeyInternal propertyKey) {
        // Matching by name instead of relying on set equality keeps one reference per key name,
        // and leaves the mutation flag alone when the key is already held.
        PropertyKeyInternal existing = propertyKey(propertyKey.name());
        if (existing != null)
            return existing;
        PropertyKeyReference reference = new PropertyKeyReference(this, propertyKey);
        propertyKeys.add(reference);
        setMutated();
        return reference;
    }

    @Override
    public void removePropertyKey(PropertyKeyInternal propertyKey) {
        // Null is ignored; any held key with the same name is dropped, and the element is flagged
        // only if something was removed.
        if (propertyKey != null && propertyKeys.removeIf(p -> p.name().equals(propertyKey.name())))
            setMutated();
    }
}
