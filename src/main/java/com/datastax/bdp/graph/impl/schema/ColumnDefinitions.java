package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The fixed columns of the graph's tables. A vertex table holds one row per property, clustered by
 * property key id and property id after the vertex id; an edge table one row per edge end,
 * clustered by edge label id (with the direction), adjacent vertex, adjacent label and edge id.
 * Columns of a relation's properties carry a prefix that no standard column has.
 */
public final class ColumnDefinitions {

    public static final String RELATION_PROPERTY_PREFIX = "~";

    public static final Column<Integer> COMMUNITY_ID = new Column<>("community_id", BasicValueTypeInternal.Int, Column.Type.PARTITION);
    public static final Column<Long> MEMBER_ID = new Column<>("member_id", BasicValueTypeInternal.Bigint, Column.Type.CLUSTERING);

    public static final Column<Integer> PROPERTY_KEY_ID = new Column<>("property_key_id", BasicValueTypeInternal.Int, Column.Type.CLUSTERING);
    public static final Column<java.util.UUID> PROPERTY_ID = new Column<>("property_id", BasicValueTypeInternal.Uuid, Column.Type.CLUSTERING);

    public static final Column<Integer> EDGE_LABEL_ID = new Column<>("edge_label_id", BasicValueTypeInternal.Int, Column.Type.CLUSTERING);
    public static final Column<byte[]> ADJACENT_VERTEX_ID = new Column<>("adjacent_vertex_id", BasicValueTypeInternal.Blob, Column.Type.CLUSTERING);
    public static final Column<Short> ADJACENT_LABEL_ID = new Column<>("adjacent_label_id", BasicValueTypeInternal.Smallint, Column.Type.CLUSTERING);
    public static final Column<java.util.UUID> EDGE_ID = new Column<>("edge_id", BasicValueTypeInternal.Uuid, Column.Type.CLUSTERING);
    public static final Column<Boolean> VERTEX_EXISTS = new Column<>("vertex_exists", BasicValueTypeInternal.Boolean, Column.Type.NONE);
    public static final Column<Boolean> EDGE_EXISTS = new Column<>("edge_exists", BasicValueTypeInternal.Boolean, Column.Type.NONE);
    public static final Column<java.util.UUID> SIMPLE_EDGE_ID = new Column<>("simple_edge_id", BasicValueTypeInternal.Uuid, Column.Type.NONE);

    /**
     * The id of a vertex of a label that names no id keys of its own.
     */
    public static final ColumnContainer STANDARD_IDS = new ColumnContainer(ImmutableSet.of(COMMUNITY_ID, MEMBER_ID));

    public static final ColumnContainer VERTEX_STANDARD_COLUMNS = new ColumnContainer(ImmutableSet.of(PROPERTY_KEY_ID, PROPERTY_ID, VERTEX_EXISTS));

    public static final ColumnContainer EDGE_STANDARD_COLUMNS = new ColumnContainer(ImmutableSet.of(
            EDGE_LABEL_ID, ADJACENT_VERTEX_ID, ADJACENT_LABEL_ID, EDGE_ID, EDGE_EXISTS, SIMPLE_EDGE_ID));

    public static final ColumnContainer EDGE_INDEX_CLUSTERING = new ColumnContainer(ImmutableSet.of(
            ADJACENT_VERTEX_ID, ADJACENT_LABEL_ID, EDGE_ID));

    public static final ColumnContainer PROPERTY_INDEX_CLUSTERING = new ColumnContainer(ImmutableSet.of(PROPERTY_ID));

    private ColumnDefinitions() {
    }

    /**
     * The standard id columns of the type; ROUTING gives none.
     */
    public static List<Column<?>> getStandardIdColumns(Column.Type type) {
        return STANDARD_IDS.stream().filter(c -> c.columnType() == type).collect(Collectors.toList());
    }

    public static Optional<Column<?>> getStandardIdColumn(String name) {
        return STANDARD_IDS.stream().filter(c -> c.name().equals(name)).findFirst();
    }

    public static boolean isRelationProperty(String columnName) {
        return columnName.startsWith(RELATION_PROPERTY_PREFIX);
    }

    public static String nameFromRelationProperty(String columnName) {
        return columnName.substring(RELATION_PROPERTY_PREFIX.length());
    }

    /**
     * The property key name of a vertex or relation property column.
     */
    public static String nameFromProperty(String columnName) {
        return isRelationProperty(columnName) ? nameFromRelationProperty(columnName) : columnName;
    }
}
