/*
 * Defines an edge label in the schema: its directionality, an optional time-to-live and a
 * cardinality, on top of the property keys held by PropertyKeyContainerImpl. A package-private
 * constructor builds a new label under a parent element. The public copy constructor rebinds a
 * copy to a given schema. clone() uses that copy constructor with DETACHED, so a copy can be built
 * without attaching it to a live schema.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.shareddata.Mutable;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeLabel;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Optional;

public class EdgeLabelImpl extends PropertyKeyContainerImpl
        implements EdgeLabelInternal, Mutable<EdgeLabelImpl> {

    @JsonProperty
    private EdgeLabel.Directionality directionality;

    /**
     * An empty Optional means no duration is set for this label.
     */
    @JsonProperty
    private Optional<Duration> ttl;

    @JsonProperty
    private Cardinality cardinality;

    public EdgeLabelImpl() {
    }

    EdgeLabelImpl(SchemaElementInternal parent, SchemaIdInternal id, String name,
                  EdgeLabel.Directionality directionality, Optional<Duration> ttl,
                  Cardinality cardinality) {
        super(parent, id, name);
        this.directionality = directionality;
        this.ttl = ttl;
        this.cardinality = cardinality;
    }

    /**
     * Copies the three label settings from the source; the property keys are handled by the
     * PropertyKeyContainerImpl copy constructor.
     */
    public EdgeLabelImpl(SchemaInternal schema, EdgeLabelImpl clone) {
        super(schema, clone);
        this.cardinality = clone.cardinality;
        this.ttl = clone.ttl;
        this.directionality = clone.directionality;
    }

    @Override
    public EdgeLabel.Directionality directionality() {
        return directionality;
    }

    @Override
    public Optional<Duration> ttl() {
        return ttl;
    }

    @Override
    public Cardinality cardinality() {
        return cardinality;
    }

    /**
     * The removed flag is set first, so it is already set while schema().remove runs for this
     * label.
     */
    @Override
    public void remove() {
        setRemoved();
        schema().remove(this);
    }

    /**
     * Tells edge labels apart from other relation types; MaterializedViewVertexIndexImpl, for
     * example, uses the PropertyKey category to pick a table name.
     */
    @Override
    public RelationType.Category category() {
        return RelationType.Category.EdgeLabel;
    }

    /**
     * Passes DETACHED as the schema, so the copy carries this label's settings but is not bound to
     * this label's schema.
     */
    @Override
    public EdgeLabelImpl clone() {
        return new EdgeLabelImpl(DETACHED, this);
    }


}
