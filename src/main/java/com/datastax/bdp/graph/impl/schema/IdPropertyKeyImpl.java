/*
 * Defines a property key that is part of a vertex label's id, tagged as routing, partition or
 * clustering. It reuses the referenced key's name and data type, and builds the column that this
 * key uses in the vertex table. A static table indexed by enum ordinal turns the id type into the
 * backend column type. The relation column and toString come from PropertyKeyReference unchanged.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.impl.schema.internal.IdPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IdPropertyKeyImpl extends PropertyKeyReference implements IdPropertyKeyInternal {

    @JsonProperty
    private IdPropertyKey.Type type;

    private volatile Column<?> column;

    /**
     * Sized to the number of id types and filled by ordinal; an id type with no entry here would
     * map to a null column type.
     */
    private static Column.Type TYPE_MAPPING[] = new Column.Type[IdPropertyKey.Type.values().length];
    static {
        TYPE_MAPPING[IdPropertyKey.Type.Routing.ordinal()] = Column.Type.ROUTING;
        TYPE_MAPPING[IdPropertyKey.Type.Partition.ordinal()] = Column.Type.PARTITION;
        TYPE_MAPPING[IdPropertyKey.Type.Clustering.ordinal()] = Column.Type.CLUSTERING;
    }

    /**
     * The cached column is not copied, so the copy builds its own on first use.
     */
    public IdPropertyKeyImpl(VertexLabelImpl parent, IdPropertyKeyImpl clone) {
        super(parent, clone);
        this.type = clone.type;
    }

    public IdPropertyKeyImpl() {
    }

    public IdPropertyKeyImpl(PropertyKeyContainerImpl parent, PropertyKeyInternal source,
                             IdPropertyKey.Type type) {
        super(parent, source);
        this.type = type;
    }

    /**
     * Built on first call from the name, the data type and the mapped column type; for example, a
     * Partition key gives a column of type PARTITION. Two threads calling at the same time may
     * each build one. The field is volatile, so a column once written is visible to other threads.
     * type must already be set, or type.ordinal() throws.
     */
    @Override
    public Column<?> getVertexColumn() {
        if (column == null) {
            column =
                    new Column<>(name(), dataType(), TYPE_MAPPING[type.ordinal()]);
        }
        return column;
    }

    @Override
    public Column<?> getRelationColumn() {
        return super.getRelationColumn();
    }

    @Override
    public IdPropertyKey.Type getType() {
        return type;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
