/*
 * Stands in for an edge label inside another schema element, such as an edge index, keeping only
 * the label's id and name. The real label is looked up by name through schema() on first use and
 * cached. Every EdgeLabelInternal call except name() goes to that cached label. Among this class's
 * own fields, only the name is serialized, so a deserialized reference resolves itself again on
 * demand.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeLabel;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;

public final class EdgeLabelReference extends AbstractSchemaElement implements EdgeLabelInternal {

    @JsonProperty
    private String name;

    private EdgeLabelInternal edgeLabel;

    public EdgeLabelReference() {
    }

    /**
     * The given label is not stored, only its id and name, so even here the first call to target()
     * goes through a schema lookup by name.
     */
    public EdgeLabelReference(SchemaElementInternal parent, EdgeLabelInternal edgeLabel) {
        super(parent, edgeLabel.id());
        this.name = edgeLabel.name();
    }

    /**
     * The first call looks the label up by name in this element's schema. A null result leaves the
     * cache empty, so the next call looks again. Once found, the label is kept and later schema
     * changes under that name are not seen.
     */
    private EdgeLabelInternal target() {
        if (edgeLabel == null) {
            edgeLabel = schema().edgeLabel(this.name);
        }
        return edgeLabel;
    }

    @Override
    public Set<? extends PropertyKeyInternal> propertyKeys() {
        return target().propertyKeys();
    }

    @Override
    public PropertyKeyInternal addPropertyKey(String name) {
        return target().addPropertyKey(name);
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality, String name,
                                                      ValueTypeInternal valueType) {
        return target().getOrCreatePropertyKey(cardinality, name, valueType);
    }

    @Override
    public PropertyKeyInternal propertyKey(String name) {
        return target().propertyKey(name);
    }

    @Override
    public EdgeLabel.Directionality directionality() {
        return target().directionality();
    }

    @Override
    public Optional<Duration> ttl() {
        return target().ttl();
    }


    @Override
    public RelationType.Category category() {
        return target().category();
    }

    @Override
    public Cardinality cardinality() {
        return target().cardinality();
    }

    /**
     * Removes the actual edge label, not just this reference; for an EdgeLabelImpl that marks it
     * removed and takes it out of the schema.
     */
    @Override
    public void remove() {
        target().remove();
    }

    /**
     * Answered from the stored name without a lookup, so it works even before schema() can resolve
     * the label.
     */
    @Override
    public String name() {
        return name;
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
    public boolean isNew() {
        return target().isNew();
    }
}
