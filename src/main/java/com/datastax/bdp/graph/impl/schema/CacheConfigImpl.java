/*
 * Holds one cache duration for a vertex label, covering either a whole relation category or, when
 * an edge label reference is present, only edges of that label. appliesTo tests a relation type
 * against that scope, and equalsIgnoringDuration tells whether two configs cover the same
 * relations. getUntypedCacheTime picks the category-wide setting from a label's configs. The id
 * passed to the base is null, so equals and hashCode over category, edge label and time define
 * identity.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Objects;

/**
 * How long a vertex label's properties, or its edges (of one edge label, or of all), are cached.
 * It has no id of its own.
 */
public class CacheConfigImpl extends AbstractSchemaElement {

    /**
     * Edge-label configs always get EdgeLabel here through the chained constructor.
     */
    @JsonProperty
    private RelationType.Category category;

    /**
     * Null for a configuration that covers every relation of its category.
     */
    @JsonProperty
    @JsonManagedReference
    private EdgeLabelReference edgeLabel;

    @JsonProperty
    private Duration cacheTime;

    CacheConfigImpl() {
    }

    public CacheConfigImpl(SchemaElementInternal owner, RelationType.Category category, Duration cacheTime) {
        // The cast selects the id constructor of the base over the clone one.
        super(owner, (SchemaIdInternal) null);
        this.category = category;
        this.cacheTime = cacheTime;
    }

    public CacheConfigImpl(SchemaElementInternal owner, EdgeLabelInternal edgeLabel, Duration cacheTime) {
        // The category is set to EdgeLabel first; the reference is then built with this config as
        // its owner.
        this(owner, RelationType.Category.EdgeLabel, cacheTime);
        this.edgeLabel = new EdgeLabelReference(this, edgeLabel);
    }

    public CacheConfigImpl(VertexLabelInternal owner, CacheConfigImpl clone) {
        super(owner, clone);
        this.category = clone.category;
        this.cacheTime = clone.cacheTime;
        // A clone of an untyped config keeps a null edge label, so it stays untyped.
        if (clone.edgeLabel != null)
            this.edgeLabel = new EdgeLabelReference(this, clone.edgeLabel);
    }

    public Duration cacheTime() {
        return cacheTime;
    }

    public RelationType.Category getCategory() {
        return category;
    }

    public boolean isTypedCache() {
        return edgeLabel != null;
    }

    public boolean isPropertyCache() {
        return category == RelationType.Category.PropertyKey;
    }

    public EdgeLabelInternal edgeLabel() {
        return edgeLabel;
    }

    /**
     * Whether both configure the same relations.
     */
    public boolean equalsIgnoringDuration(CacheConfigImpl other) {
        return category == other.category && Objects.equals(edgeLabel, other.edgeLabel);
    }

    public boolean appliesTo(RelationType type) {
        // Example: an EdgeLabel config without an edge label applies to every edge label type,
        // while one with an edge label applies only to a type equal to that reference. A property
        // key type never matches an EdgeLabel config, because the categories differ.
        return type.category() == category && (edgeLabel == null || edgeLabel.equals(type));
    }

    /**
     * The time of the label's configuration for all relations of the category; ZERO if it has none.
     */
    public static Duration getUntypedCacheTime(VertexLabelInternal vertexLabel, RelationType.Category category) {
        // Typed configs are skipped, and only the first match in the label's order counts.
        // Example: a label whose only config is for one edge label gives ZERO for EdgeLabel.
        return vertexLabel.cacheConfigs().stream()
                .filter(c -> c.category == category && !c.isTypedCache())
                .map(CacheConfigImpl::cacheTime)
                .findFirst().orElse(Duration.ZERO);
    }

    @Override
    public boolean equals(Object o) {
        // Equal configs need the same scope and the same time; hashCode uses the same three
        // fields, consistent with this.
        return o instanceof CacheConfigImpl && equalsIgnoringDuration((CacheConfigImpl) o)
                && Objects.equals(cacheTime, ((CacheConfigImpl) o).cacheTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(category, edgeLabel, cacheTime);
    }
}
