/*
 * Wraps columns in a read-only Set that iterates in insertion order. The constructor copies them
 * into a LinkedHashSet, and iterator goes through an unmodifiable view, so add and remove
 * inherited from AbstractSet throw UnsupportedOperationException. ofVertexColumns and filter
 * return new containers that keep the order.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;

import java.util.Arrays;
import java.util.List;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An ordered, read-only set of columns.
 */
public class ColumnContainer extends AbstractSet<Column<?>> {

    private final Set<Column<?>> columns;

    public ColumnContainer(Set<? extends Column<?>> columns) {
        // A copy, so later changes to the argument do not reach this container; columns that are
        // equal collapse into one.
        this.columns = new LinkedHashSet<>(columns);
    }

    /**
     * The vertex columns of the keys, in their order.
     */
    public static ColumnContainer ofVertexColumns(Collection<? extends PropertyKeyInternal> propertyKeys) {
        return new ColumnContainer(propertyKeys.stream().map(PropertyKeyInternal::getVertexColumn)
                .collect(Collectors.<Column<?>, Set<Column<?>>>toCollection(LinkedHashSet::new)));
    }

    /**
     * The columns of the type; PARTITION includes the ROUTING columns, which are part of the
     * partition key.
     */
    public ColumnContainer filter(Column.Type... types) {
        // Example: filter(PARTITION) over a partition, a clustering and a routing column keeps the
        // partition and routing columns in their original order; no types gives an empty
        // container.
        List<Column.Type> wanted = Arrays.asList(types);
        return new ColumnContainer(columns.stream()
                .filter(c -> wanted.contains(c.columnType()) || (wanted.contains(Column.Type.PARTITION) && c.columnType() == Column.Type.ROUTING))
                .collect(Collectors.<Column<?>, Set<Column<?>>>toCollection(LinkedHashSet::new)));
    }

    @Override
    public Iterator<Column<?>> iterator() {
        // The unmodifiable view makes the iterator's remove throw.
        return java.util.Collections.unmodifiableSet(columns).iterator();
    }

    @Override
    public int size() {
        return columns.size();
    }
}
