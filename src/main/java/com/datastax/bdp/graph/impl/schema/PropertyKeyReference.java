/*
 * Lets a container hold a property key without owning its definition. Only the name, and the id
 * kept by the base class, are stored; every other call goes to whatever key has that name in the
 * reference's schema at the time of the call. A copy of a container therefore reads the
 * definitions of its own schema, and a change to the schema's key shows through every reference.
 * The named key must be present in that schema for any delegated call to work.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

/**
 * Stands in for a property key by name and id; every other call goes to the key of that name in the
 * schema, looked up on each call, so copies follow the schema they are in.
 */
public class PropertyKeyReference extends AbstractSchemaElement implements PropertyKeyInternal {

    /**
     * The only state this class writes; the target is found from it on every call.
     */
    @JsonProperty
    private String name;

    /**
     * No-arg form for Jackson deserialization.
     */
    public PropertyKeyReference() {
    }

    public PropertyKeyReference(SchemaElementInternal parent, PropertyKeyInternal source) {
        // The id is taken once from the source; the name is what later lookups use.
        super(parent, source.id());
        this.name = source.name();
    }

    private PropertyKeyInternal target() {
        // Looks the name up in schema() on every call; gives null when that schema has no key of
        // this name.
        return schema().propertyKey(name);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public ValueTypeInternal dataType() {
        return target().dataType();
    }

    @Override
    public Collection<? extends Validator<?>> validators() {
        return target().validators();
    }

    @Override
    public Column<?> getVertexColumn() {
        return target().getVertexColumn();
    }

    @Override
    public Column<?> getRelationColumn() {
        return target().getRelationColumn();
    }

    @Override
    public Column<?> getColumn(Category category) {
        return target().getColumn(category);
    }

    @Override
    public Object convert(Object value) {
        return target().convert(value);
    }

    @Override
    public Object convertCondition(Object value) {
        return target().convertCondition(value);
    }

    @Override
    public <T extends Validator<?>> Optional<T> getValidator(Class<T> validatorClass) {
        return target().getValidator(validatorClass);
    }

    @Override
    public Optional<Duration> ttl() {
        return target().ttl();
    }

    @Override
    public Cardinality cardinality() {
        return target().cardinality();
    }

    @Override
    public RelationType.Category category() {
        // Answered locally, so it needs no lookup.
        return RelationType.Category.PropertyKey;
    }

    @Override
    public boolean isPhysical() {
        return target().isPhysical();
    }

    @Override
    public void remove() {
        // Removes the key itself from the schema, not just this reference from its container; the
        // container's removePropertyKey does the latter.
        target().remove();
    }

    @Override
    public Set<? extends PropertyKeyInternal> propertyKeys() {
        // Meta-property calls act on the shared key, so a meta-property added here is seen by
        // every holder of the key.
        return target().propertyKeys();
    }

    @Override
    public PropertyKeyInternal propertyKey(String name) {
        return target().propertyKey(name);
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality, String name, ValueTypeInternal valueType) {
        return target().getOrCreatePropertyKey(cardinality, name, valueType);
    }

    @Override
    public PropertyKeyInternal addPropertyKey(String name) {
        return target().addPropertyKey(name);
    }

    @Override
    public PropertyKeyInternal propertyKey(SchemaIdInternal id) {
        return target().propertyKey(id);
    }

    @Override
    public void removePropertyKey(PropertyKeyInternal propertyKey) {
        target().removePropertyKey(propertyKey);
    }

    @Override
    public String toString() {
        return name;
    }
}
