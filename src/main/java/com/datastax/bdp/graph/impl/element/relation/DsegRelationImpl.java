package com.datastax.bdp.graph.impl.element.relation;

import com.datastax.bdp.graph.impl.DsegTransactionImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * An edge or a vertex property of a transaction: new (added by it) or loaded from the store, with
 * the values of its type's keys that it has (an edge label's keys, a property key's
 * meta-properties). A loaded relation remembers which keys were set or removed since, so commit
 * writes only those; two relations with the same global id are equal.
 */
public abstract class DsegRelationImpl implements DsegRelation {

    protected final RelationType type;
    protected final LocalRelationId localId;
    private final boolean isNew;
    private final Map<PropertyKeyInternal, Object> properties;
    private final Set<PropertyKeyInternal> changedKeys = new LinkedHashSet<>();

    protected DsegRelationImpl(RelationType type, LocalRelationId localId, boolean isNew, Map<PropertyKeyInternal, Object> properties) {
        this.type = type;
        this.localId = localId;
        this.isNew = isNew;
        this.properties = new LinkedHashMap<>(properties);
    }

    public boolean isNew() {
        return isNew;
    }

    protected DsegTransactionImpl tx() {
        return ((DsegVertexImpl) getVertex(0)).tx();
    }

    @Override
    public Iterable<PropertyKeyInternal> getPropertyKeysDirect() {
        return properties.keySet();
    }

    @Override
    public LocalRelationId localId() {
        return localId;
    }

    @Override
    public RelationType getType() {
        return type;
    }

    @Override
    public Object getValueDirect(PropertyKeyInternal key) {
        return properties.get(key);
    }

    /**
     * Sets the key's value, or removes it when the value is null.
     */
    public void setValueDirect(PropertyKeyInternal key, @Nullable Object value) {
        if (value == null)
            properties.remove(key);
        else
            properties.put(key, value);
        changedKeys.add(key);
    }

    /**
     * The keys set (present) or removed (not present) since the relation was loaded.
     */
    public Set<PropertyKeyInternal> changedKeys(boolean present) {
        return changedKeys.stream().filter(key -> properties.containsKey(key) == present).collect(Collectors.toSet());
    }

    /**
     * The schema must give the relation's type the key.
     */
    public <V> Property<V> property(String key, V value) {
        PropertyKeyInternal propertyKey = DsegTransactionImpl.propertyKey(type, key);
        tx().changeProperty(this, propertyKey, propertyKey.convert(value));
        return new RelationProperty<>(propertyKey, (V) getValueDirect(propertyKey));
    }

    public <V> Iterator<Property<V>> properties(String... propertyKeys) {
        List<String> names = Arrays.asList(propertyKeys);
        return properties.entrySet().stream()
                         .filter(property -> names.isEmpty() || names.contains(property.getKey().name()))
                         .map(property -> (Property<V>) new RelationProperty<>(property.getKey(), (V) property.getValue()))
                         .iterator();
    }

    public void remove() {
        tx().removeRelation(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DsegRelation && assignedId().equals(((DsegRelation) o).assignedId());
    }

    @Override
    public int hashCode() {
        return assignedId().hashCode();
    }

    /**
     * A value of the relation; removing it removes the key from the relation.
     */
    private class RelationProperty<V> implements Property<V> {

        private final PropertyKeyInternal key;
        private final V value;

        RelationProperty(PropertyKeyInternal key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public String key() {
            return key.name();
        }

        @Override
        public V value() {
            return value;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

        @Override
        public Element element() {
            return (Element) DsegRelationImpl.this;
        }

        @Override
        public void remove() {
            tx().changeProperty(DsegRelationImpl.this, key, null);
        }

        @Override
        public boolean equals(Object o) {
            return ElementHelper.areEqual(this, o);
        }

        @Override
        public int hashCode() {
            return ElementHelper.hashCode(this);
        }

        @Override
        public String toString() {
            return StringFactory.propertyString(this);
        }
    }
}
