/*
 * Describes a vertex index kept by a CQL secondary index. Its key set is fixed and its type is
 * Secondary. Its backend name joins the label's property table and the index name, and it supports
 * only equality on its own keys.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;

import java.util.Set;

/**
 * A vertex index kept by a CQL secondary index on the label's property table.
 */
public class SecondaryVertexIndexImpl extends AbstractVertexIndexImpl {

    public SecondaryVertexIndexImpl() {
    }

    public SecondaryVertexIndexImpl(VertexLabelImpl vertexLabel, SchemaIdInternal id, String name,
                                    Set<IndexedPropertyKeyInternal> propertyKeys) {
        super(vertexLabel, id, name, propertyKeys);
    }

    public SecondaryVertexIndexImpl(VertexLabelImpl vertexLabel, AbstractVertexIndexImpl clone) {
        super(vertexLabel, clone);
    }

    @Override
    protected boolean supportsMutation() {
        // The key set stays fixed once the index exists, unlike the search index's.
        return false;
    }

    @Override
    public VertexIndex.Type getType() {
        return VertexIndex.Type.Secondary;
    }

    /**
     * For example "person_p_byName".
     */
    @Override
    public String getBackendName() {
        // There is no keyspace prefix here, unlike the search core name; an underscore joins the
        // table name and the index name.
        return QueryUtils.getTableName(vertexLabel(), RelationType.Category.PropertyKey) + "_" + name();
    }

    @Override
    public boolean supports(PropertyKeyInternal propertyKey, DsegPredicate predicate) {
        // Only the Cmp.eq instance counts, compared by identity. Ranges, containment, text and
        // spatial predicates all return false, as does any key outside this index.
        return predicate == Cmp.eq && propertyKeys().contains(propertyKey);
    }
}
