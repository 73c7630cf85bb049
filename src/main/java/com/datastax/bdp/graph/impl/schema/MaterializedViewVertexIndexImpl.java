/*
 * Defines a Materialized vertex index whose backend name joins the vertex label's property-key
 * table name and the index name. It can serve only equality and within predicates on its own
 * property keys, and it can be marked unique. It reports that it does not support mutation. The
 * copy constructor takes uniqueness from any AbstractVertexIndexImpl source.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.property.Contain;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class MaterializedViewVertexIndexImpl
        extends AbstractVertexIndexImpl implements VertexIndexInternal {

    @Override
    protected boolean supportsMutation() {
        return false;
    }

    @JsonProperty
    private boolean unique;

    @Override
    public boolean isUnique() {
        return unique;
    }

    /**
     * Example: if the label's property-key table is T and the index is named byName, the result is
     * "T_byName".
     */
    @Override
    public String getBackendName() {
        return QueryUtils.getTableName(vertexLabel(), RelationType.Category.PropertyKey) + "_" + name();
    }

    /**
     * Uniqueness is read through isUnique(), so the source may be any AbstractVertexIndexImpl, not
     * only a materialized one.
     */
    public MaterializedViewVertexIndexImpl(VertexLabelImpl parent, AbstractVertexIndexImpl clone) {
        super(parent, clone);
        this.unique = clone.isUnique();
    }

    public MaterializedViewVertexIndexImpl() {
    }

    public MaterializedViewVertexIndexImpl(VertexLabelImpl vertexLabel, SchemaIdInternal id,
                                           String name, Set<IndexedPropertyKeyInternal> propertyKeys,
                                           boolean unique) {
        super(vertexLabel, id, name, propertyKeys);
        this.unique = unique;
    }

    /**
     * Predicates are compared by identity with Cmp.eq and Contain.within. An equality on an
     * indexed key returns true. The same predicate on a key outside this index returns false, and
     * so does a range predicate such as Cmp.gt on an indexed key.
     */
    @Override
    public boolean supports(PropertyKeyInternal propertyKey, DsegPredicate predicate) {
        return ((predicate == Cmp.eq || predicate == Contain.within)
                && propertyKeys().contains(propertyKey));
    }

    @Override
    public VertexIndex.Type getType() {
        return VertexIndex.Type.Materialized;
    }
}
