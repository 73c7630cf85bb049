/*
 * Models one built-in graph key as a fixed, read-only PropertyKeyInternal with no schema, parent
 * or meta-properties. Reads return constant answers. Changes and meta-property writes throw
 * UnsupportedOperationException, and so does any column request except getVertexColumn on a key
 * built with a column. convert only checks a value against the key's class. Equality and hashing
 * rest on the reserved id alone.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * An implicit key that every graph has (id, label, ...): a reserved id and no place in any schema;
 * only the vertex-exists key has a column (in every vertex property table).
 */
public final class PredefinedPropertyKey implements PropertyKeyInternal {

    /**
     * Given name, such as "~label"; it is also the text of toString and of every error message.
     */
    private final String name;
    private final SchemaIdInternal id;
    private final ValueTypeInternal dataType;
    /**
     * Null for every key built without a column; getVertexColumn depends on it.
     */
    private final Column<?> column;

    /**
     * The int id is wrapped in a SchemaIdImpl, so ids compare by number; column may be null.
     */
    public PredefinedPropertyKey(String name, int id, ValueTypeInternal dataType, Column<?> column) {
        this.name = name;
        this.id = new SchemaIdImpl(id);
        this.dataType = dataType;
        this.column = column;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public SchemaIdInternal id() {
        return id;
    }

    @Override
    public ValueTypeInternal dataType() {
        return dataType;
    }

    @Override
    public Collection<? extends Validator<?>> validators() {
        return Collections.emptyList();
    }

    @Override
    public Column<?> getVertexColumn() {
        // Only a key built with a non-null column has a vertex column; for the rest the call fails
        // instead of returning null.
        if (column != null) {
            return column;
        }
        throw new UnsupportedOperationException("Implicit key " + name + " has no column");
    }

    /**
     * Fails even when a vertex column exists: no relation column is kept for any implicit key.
     */
    @Override
    public Column<?> getRelationColumn() {
        throw new UnsupportedOperationException("Implicit key " + name + " has no column");
    }

    @Override
    public Column<?> getColumn(Category category) {
        throw new UnsupportedOperationException("Implicit key " + name + " has no column");
    }

    /**
     * A missing value stays null; any other must be of the key's type (a Uuid key also takes its text form).
     */
    @Override
    public Object convert(Object value) {
        // Text for a key whose class is UUID goes through UUID.fromString, which throws
        // IllegalArgumentException on malformed text, so that failure comes before the type check
        // below.
        if (value instanceof String && dataType.asClass() == UUID.class)
            value = UUID.fromString((String) value);
        // Null passes untouched, unlike in PropertyKeyImpl.convert. Any other value must be an
        // instance of the key's class, else IllegalArgumentException names the value, the key and
        // the simple class name.
        Preconditions.checkArgument(value == null || dataType.asClass().isInstance(value),
                "Value [%s] of implicit key '%s' is not of type %s", value, name, dataType.asClass().getSimpleName());
        return value;
    }

    @Override
    public Object convertCondition(Object value) {
        // A condition gets the same check as a value; collections get no per-element handling as
        // in PropertyKeyImpl.convertCondition.
        return convert(value);
    }

    @Override
    public <T extends Validator<?>> Optional<T> getValidator(Class<T> validatorClass) {
        return Optional.empty();
    }

    @Override
    public Optional<Duration> ttl() {
        return Optional.empty();
    }

    @Override
    public Cardinality cardinality() {
        return Cardinality.Single;
    }

    @Override
    public Category category() {
        return Category.PropertyKey;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isPhysical() {
        return false;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Implicit key " + name + " cannot be removed");
    }

    @Override
    public Set<? extends PropertyKeyInternal> propertyKeys() {
        return Collections.emptySet();
    }

    /**
     * No meta-properties: both lookups answer null instead of failing.
     */
    @Override
    public PropertyKeyInternal propertyKey(String name) {
        return null;
    }

    @Override
    public PropertyKeyInternal propertyKey(SchemaIdInternal id) {
        return null;
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality, String name, ValueTypeInternal valueType) {
        throw new UnsupportedOperationException("Implicit key " + name + " has no meta-properties");
    }

    @Override
    public PropertyKeyInternal addPropertyKey(String name) {
        // this.name is needed here because the parameter shadows the field.
        throw new UnsupportedOperationException("Implicit key " + this.name + " has no meta-properties");
    }

    @Override
    public void removePropertyKey(PropertyKeyInternal propertyKey) {
        throw new UnsupportedOperationException("Implicit key " + name + " has no meta-properties");
    }

    /**
     * No parent and no schema; SchemaImpl keeps one static set of these keys for all its
     * instances.
     */
    @Override
    public SchemaElementInternal parent() {
        return null;
    }

    @Override
    public SchemaInternal schema() {
        return null;
    }

    /**
     * Change tracking does nothing, so isMutated, isNew and isRemoved all stay false.
     */
    @Override
    public void setMutated() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isMutated() {
        return false;
    }

    @Override
    public boolean isNew() {
        return false;
    }

    @Override
    public boolean isRemoved() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id is compared; ids within SchemaImpl's implicit set are distinct negatives, so
        // the name need not be.
        return o instanceof PredefinedPropertyKey && ((PredefinedPropertyKey) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
