/*
 * Describes a vertex index served by a search core: it reports the Search type, lets its key set
 * change, and names its backend as the keyspace plus the label's property table. It also decides,
 * for each key and predicate, whether a query condition can go to the index. supports first finds
 * the indexed entry equal to the key, then checks the kind of predicate against that entry's index
 * option.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.property.Contain;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.api.property.SpatialPredicate;
import com.datastax.bdp.graph.api.property.TextPredicate;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;

import java.util.Set;

/**
 * A vertex index kept by a search core over the label's property table; it takes keys in and out
 * after it is built.
 */
public class SearchVertexIndexImpl extends AbstractVertexIndexImpl {

    public SearchVertexIndexImpl() {
    }

    public SearchVertexIndexImpl(VertexLabelImpl vertexLabel, SchemaIdInternal id, String name,
                                 Set<IndexedPropertyKeyInternal> propertyKeys) {
        super(vertexLabel, id, name, propertyKeys);
    }

    public SearchVertexIndexImpl(VertexLabelImpl vertexLabel, AbstractVertexIndexImpl clone) {
        super(vertexLabel, clone);
    }

    @Override
    protected boolean supportsMutation() {
        // Opposite of the secondary index, which returns false here.
        return true;
    }

    @Override
    public VertexIndex.Type getType() {
        return VertexIndex.Type.Search;
    }

    /**
     * The core's name, for example "g1.person_p".
     */
    @Override
    public String getBackendName() {
        // The keyspace prefix qualifies the core name. The table part comes from the same helper
        // that the secondary index uses for its name.
        return schema().getKeyspace() + "." + QueryUtils.getTableName(vertexLabel(), RelationType.Category.PropertyKey);
    }

    /**
     * Text predicates need a key indexed as text, spatial ones a key with geo options.
     */
    @Override
    public boolean supports(PropertyKeyInternal propertyKey, DsegPredicate predicate) {
        // The indexed entry is looked up by equality rather than by contains because its index
        // option is needed below. A key outside this index supports nothing.
        IndexedPropertyKeyInternal key = propertyKeys().stream().filter(k -> k.equals(propertyKey)).findFirst().orElse(null);
        if (key == null)
            return false;
        if (predicate instanceof TextPredicate)
            return key.getIndexOption().is(IndexOptionInternal.Type.TEXT);
        if (predicate instanceof SpatialPredicate)
            return key.getIndexOption().is(IndexOptionInternal.Type.GEO);
        // Any other predicate is accepted only if it is a comparison or a containment, whatever
        // the key's index option. For example, a Cmp on a key indexed as text passes here.
        return predicate instanceof Cmp || predicate instanceof Contain;
    }
}
