/*
 * Turns graph schema elements into runnable statements. CQL statements cover keyspaces, vertex
 * tables, columns, secondary indexes, materialized views and partition indexes. Solr requests
 * create, reload and unload the cores behind search indexes. A Factory hands out one builder per
 * keyspace, and names pass through qName, which picks the primary keyspace or, once an edge-index
 * call has stored a partition, the private one. All column lists come from the columns helper,
 * which merges column groups, drops repeats and renders each column as a name, a declaration or a
 * not-null condition. Solr schemas are built with SchemaBuilder, either from scratch or by
 * patching a core's pending schema.
 */
package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.QueryBuilder;
import com.datastax.bdp.gcore.datastore.SolrConfig;
import com.datastax.bdp.gcore.datastore.SolrStatement;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.graph.api.Named;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.bdp.graph.impl.schema.ColumnContainer;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.GeoIndexOptionsImpl;
import com.datastax.bdp.graph.impl.schema.IndexOptionInternal;
import com.datastax.bdp.graph.impl.schema.VertexPartitionInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.schema.validator.BoundsValidator;
import com.datastax.bdp.search.solr.core.DocumentUtils;
import com.datastax.bdp.search.solr.core.schema.FieldSpecification;
import com.datastax.bdp.search.solr.core.schema.SchemaBuilder;
import com.datastax.bdp.search.solr.core.types.CassandraSolrTypeMapper;
import com.datastax.bdp.search.solr.core.types.V2TypeMapper;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;
import com.datastax.dse.byos.shade.com.google.common.collect.Sets;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.solr.schema.FieldType;
import org.apache.solr.schema.SpatialRecursivePrefixTreeFieldType;
import org.apache.solr.schema.StrField;
import org.apache.solr.schema.TextField;
import org.apache.solr.schema.TrieIntField;
import org.apache.solr.schema.UUIDField;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.locationtech.spatial4j.context.jts.JtsSpatialContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Builds the CQL and Solr statements that create, alter and drop the storage of graph schema elements.
 */
public class DDLQueryBuilder extends QueryBuilder<DDLQueryBuilder>
{
    /**
     * Appended to a property key name to form its analyzed text twin field, which a copy field
     * fills; a key named name gets the twin name_analyzed.
     */
    public static final String ANALYZED_FIELD_SUFFIX = "_analyzed";
    /**
     * Passed as the useJtsMulti spatial type attribute whenever JTS is present.
     */
    public static final String USE_JTS_MULTI_VALUE = "false";

    private static final Logger logger = LoggerFactory.getLogger(DDLQueryBuilder.class);

    /**
     * Shared by every builder to map a Cassandra type class to a Solr field type class; the
     * boolean passed to mapToSolrType asks for string indexing.
     */
    private static final CassandraSolrTypeMapper CASSANDRA_SOLR_TYPE_MAPPER = new V2TypeMapper.Factory().make(false);

    /**
     * Suffixes that derive a graph's keyspaces from its base name; for base g, keyspace gives g,
     * g_system and g_pvt.
     */
    public static enum Keyspace
    {
        // primary keyspace - contains edge/vertex labels and materialized views over them
        Primary(""),

        // system keyspace
        System("_system"),

        // private keyspace - contains internal data such as partitions/partitioned tables
        Pvt("_pvt");

        private final String suffix;

        Keyspace(String suffix)
        {
            this.suffix = suffix;
        }

        public String keyspace(String name)
        {
            return name + suffix;
        }

        public String suffix()
        {
            return suffix;
        }
    }

    /**
     * Injected entry point that holds the shared data store and Solr config and starts a new
     * builder on every ddl call.
     */
    public static class Factory
    {
        private DataStore datastore;
        private SolrConfig solrConfig;

        @Inject
        public Factory(DataStore datastore, SolrConfig solrConfig)
        {
            this.datastore = datastore;
            this.solrConfig = solrConfig;
        }

        public DDLQueryBuilder ddl(String keyspace)
        {
            // A null keyspace fails here with IllegalArgumentException, because qName and the
            // keyspace statements all build on it.
            Preconditions.checkArgument(keyspace != null);
            return new DDLQueryBuilder(datastore, solrConfig).keyspace(keyspace);
        }
    }

    private DataStore datastore;
    private SolrConfig solrConfig;
    /**
     * Set by the edge-index add and drop calls and never cleared. While it is present, qName
     * qualifies names in the private keyspace and the property-index addIndex refuses to run.
     */
    private Optional<VertexPartitionInternal> partition = Optional.empty();
    /**
     * Raw CQL replication map that createKeyspace appends verbatim; it must be set before that
     * call.
     */
    private String replicationConfig;

    /**
     * Private so that builders come only from Factory, which always sets a keyspace.
     */
    private DDLQueryBuilder(DataStore datastore, SolrConfig solrConfig)
    {
        this.datastore = datastore;
        this.solrConfig = solrConfig;
    }

    /**
     * With keyspace g and a stored partition, the prefix is the escaped form of g_pvt; with no
     * partition it is the escaped form of g.
     */
    protected String qName(String name)
    {
        return (partition.isPresent() ? DataStore.escapeName(Keyspace.Pvt.keyspace(keyspace())) : DataStore.escapeName(keyspace())) + "." + DataStore.escapeName(name);
    }

    /**
     * Builds the table that holds either a vertex label's property rows or its edge rows. The
     * partition columns form a compound partition key, followed by the clustering columns. Since
     * columns drops repeats, a column that appears in more than one group is declared once.
     */
    public CqlStatement createTable(VertexLabelInternal vertexLabel, RelationType.Category category)
    {
        Preconditions.checkArgument(vertexLabel != null, "Vertex label required");
        Preconditions.checkArgument(category != null, "Category required");

        String partitionColumns;
        String clusteringColumns;
        String columns;

        switch(category)
        {
            // Property rows cluster by the label's clustering property columns, then by the
            // standard vertex clustering columns; the non-key property columns are declared after
            // the id and standard columns.
            case PropertyKey:
                partitionColumns = columns(DDLQueryBuilder::asName, ", ",
                        vertexLabel.columns(RelationType.Category.PropertyKey).filter(Column.Type.PARTITION));
                clusteringColumns = columns(DDLQueryBuilder::asName, ", ",
                        vertexLabel.columns(RelationType.Category.PropertyKey).filter(Column.Type.CLUSTERING),
                        ColumnDefinitions.VERTEX_STANDARD_COLUMNS.filter(Column.Type.CLUSTERING));
                columns = columns(DDLQueryBuilder::asDeclaration, ", ",
                        vertexLabel.idColumns(),
                        ColumnDefinitions.VERTEX_STANDARD_COLUMNS,
                        vertexLabel.columns(RelationType.Category.PropertyKey).filter(Column.Type.NONE));
                break;
            // Edge rows cluster by the label's id clustering columns, followed by the standard
            // edge clustering columns.
            case EdgeLabel:
                partitionColumns = columns(DDLQueryBuilder::asName, ", ",
                        vertexLabel.columns(RelationType.Category.EdgeLabel).filter(Column.Type.PARTITION));
                clusteringColumns = columns(DDLQueryBuilder::asName, ", ",
                        vertexLabel.idColumns().filter(Column.Type.CLUSTERING),
                        ColumnDefinitions.EDGE_STANDARD_COLUMNS.filter(Column.Type.CLUSTERING));
                columns = columns(DDLQueryBuilder::asDeclaration, ", ",
                        vertexLabel.idColumns(),
                        ColumnDefinitions.EDGE_STANDARD_COLUMNS,
                        vertexLabel.columns(RelationType.Category.EdgeLabel).filter(Column.Type.NONE));
                break;
            // Only the two categories above own a table; any other category is treated as a
            // programming error.
            default:
                throw new AssertionError("Unexpected category");
        }


        String statement = String.format("CREATE TABLE IF NOT EXISTS %s (%s, PRIMARY KEY((%s), %s))",
                qName(QueryUtils.getTableName(vertexLabel, category)),
                columns,
                partitionColumns,
                clusteringColumns);
        return CqlStatement.of(statement);
    }

    public CqlStatement dropTable(VertexLabelInternal vertexLabel, RelationType.Category category)
    {
        Preconditions.checkArgument(vertexLabel != null, "Vertex label required");
        Preconditions.checkArgument(category != null, "Category required");
        // No IF EXISTS is added here, so CQL reports an error when the table is absent.
        String statement = String.format("DROP TABLE %s",
                qName(QueryUtils.getTableName(vertexLabel, category)));
        return CqlStatement.of(statement);
    }

    /**
     * Adds the column to the table that vertexLabel holds for category, using the column's CQL
     * name and type. The column is not checked, and a null column fails with NullPointerException.
     */
    public CqlStatement addColumn(VertexLabel vertexLabel,
                                  RelationType.Category category,
                                  Column<?> column)
    {
        Preconditions.checkArgument(vertexLabel != null, "Vertex label required");
        Preconditions.checkArgument(category != null, "Category required");
        String statement = String.format("ALTER TABLE %s ADD %s %s",
                qName(QueryUtils.getTableName(vertexLabel, category)),
                column.cqlName(),
                column.cqlType());
        return CqlStatement.of(statement);
    }

    public CqlStatement dropColumn(VertexLabel vertexLabel,
                                   RelationType.Category category,
                                   Column<?> column)
    {
        Preconditions.checkArgument(vertexLabel != null, "Vertex label required");
        Preconditions.checkArgument(category != null, "Category required");
        // CQL ALTER TABLE DROP takes the column name alone, so the type is not used here.
        String statement = String.format("ALTER TABLE %s DROP %s",
                qName(QueryUtils.getTableName(vertexLabel, category)),
                column.cqlName());
        return CqlStatement.of(statement);
    }

    /**
     * Creates the backing structure of a vertex index by its type: a CQL secondary index, a
     * materialized view over the label's property table, or a new Solr core. The index columns are
     * the vertex columns of its property keys, in the order the key set yields them.
     */
    public Statement addIndex(VertexIndexInternal index)
    {
        List<Column<?>> indexColumns = index.propertyKeys().stream().map(pKey -> pKey.getVertexColumn()).collect(Collectors.toList());

        switch (index.getType())
        {
            case Secondary:
            {
                String indexedColumns = columns(DDLQueryBuilder::asName, ", ", indexColumns);

                // The index name is escaped but not keyspace-qualified; CQL places an index in the
                // keyspace of its table.
                return CqlStatement.of("CREATE INDEX IF NOT EXISTS " +
                        DataStore.escapeName(index.getBackendName()) +
                        " ON " +
                        qName(QueryUtils.getTableName(index.vertexLabel(), RelationType.Category.PropertyKey)) +
                        " (" +
                        indexedColumns +
                        ")");
            }
            case Materialized:
            {
                // The view partitions on the index columns and clusters on the id columns not
                // already indexed, followed by the standard vertex clustering columns, so every
                // base key column stays in the view key. Every selected column gets IS NOT NULL,
                // which CQL requires for view key columns. For example, an index on name over ids
                // a and b gives partition key (name) and clustering a, b, then the standard
                // columns.
                String statement = String.format("CREATE MATERIALIZED VIEW IF NOT EXISTS %s AS SELECT %s FROM %s WHERE %s PRIMARY KEY ((%s), %s)",
                        qName(index.getBackendName()),
                        columns(DDLQueryBuilder::asName, ", ",
                                indexColumns,
                                index.vertexLabel().idColumns(),
                                ColumnDefinitions.VERTEX_STANDARD_COLUMNS.filter(Column.Type.CLUSTERING)),
                        qName(QueryUtils.getTableName(index.vertexLabel(), RelationType.Category.PropertyKey)),
                        columns(DDLQueryBuilder::asCondition, " AND ",
                                indexColumns,
                                index.vertexLabel().idColumns(),
                                ColumnDefinitions.VERTEX_STANDARD_COLUMNS.filter(Column.Type.CLUSTERING)),
                        columns(DDLQueryBuilder::asName, ", ",
                                indexColumns),
                        columns(DDLQueryBuilder::asName, ", ",
                                difference(index.vertexLabel().idColumns(), indexColumns),
                                ColumnDefinitions.VERTEX_STANDARD_COLUMNS.filter(Column.Type.CLUSTERING)));
                return CqlStatement.of(statement);
            }
            case Search:
            {
                logger.info("Creating solr core for Graph index: {}", index.name());
                // The backend name doubles as the Solr core name; solrConfig supplies the core's
                // config and createSolrSchema its schema.
                String coreName = index.getBackendName();
                return SolrStatement.create(coreName,
                        solrConfig.generateConfig(coreName),
                        createSolrSchema(index, coreName));
            }
            default:
                throw new UnsupportedOperationException("Unknown index type");
        }
    }

    /**
     * Builds a Solr reload for a search index whose property keys changed; any other index type
     * fails with IllegalArgumentException. Removed keys are those found only in the old index, and
     * added keys those found only in the new one.
     */
    public Statement updateIndex(VertexIndexInternal oldIndex,
                                 VertexIndexInternal newIndex,
                                 Collection<? extends PropertyKeyInternal> newPropertyKeysForLabel)
    {
        Preconditions.checkArgument(newIndex.getType() == VertexIndex.Type.Search);

        // Sets.difference returns live views; they are only read here while the logs and the patch
        // are built.
        Set<? extends IndexedPropertyKeyInternal> removedProperties = Sets.difference(oldIndex.propertyKeys(), newIndex.propertyKeys());
        Set<? extends IndexedPropertyKeyInternal> addedProperties = Sets.difference(newIndex.propertyKeys(), oldIndex.propertyKeys());
        logger.info("Detected update of Search index: removed properties: {}; added properties: {}",
                    removedProperties.stream().map(Named::name).collect(Collectors.toList()),
                    addedProperties.stream().map(Named::name).collect(Collectors.toList()));

        String coreName = newIndex.getBackendName();
        logger.info("Reloading solr core for Graph index: {}", newIndex.name());

        // Reindex if any added property is not newly added to the label, as it may already hold data
        boolean reindex = addedProperties.stream()
                .anyMatch(p -> !newPropertyKeysForLabel.contains(oldIndex.schema().propertyKey(p.id())));

        return SolrStatement.reload(coreName, patchSolrSchema(addedProperties, removedProperties, coreName), reindex);
    }

    /**
     * Returns the core's pending schema XML with fields added for the added keys, as
     * addPropertyKeyFields does, and deleted for the removed keys.
     */
    private String patchSolrSchema(Set<? extends IndexedPropertyKeyInternal> added,
                                   Set<? extends IndexedPropertyKeyInternal> removed,
                                   String coreName)
    {
        // Start from the pending schema of the core and patch it with the added and removed fields
        String pendingSchemaXML = solrConfig.readSchema(coreName);

        Document pendingSchemaDocument = DocumentUtils.stringToDocument(pendingSchemaXML);
        SchemaBuilder builder = new SchemaBuilder(pendingSchemaDocument);

        addPropertyKeyFields(added, builder);

        // For a removed key that was indexed both ways, the copy field goes first, then the
        // analyzed field it targets, then the key's own field.
        for (IndexedPropertyKeyInternal propertyKey : removed)
        {
            IndexOptionInternal option = propertyKey.getIndexOption();
            if (option.is(IndexOptionInternal.Type.TEXT) && option.asText().isBothIndex())
            {
                String analyzedFieldName = propertyKey.name() + ANALYZED_FIELD_SUFFIX;
                builder.removeCopyField(propertyKey.name(), analyzedFieldName);
                builder.removeField(analyzedFieldName);
            }

            builder.removeField(propertyKey.name());
        }

        String schema = DocumentUtils.documentToString(builder.build());

        logger.info("Updated solr schema for Graph index: {}", schema);

        return schema;
    }

    /**
     * Builds a new schema for a search index. It starts with two fixed multi-valued fields with
     * doc values, an int and a UUID. Then come fields for the indexed keys that are not id
     * columns, and then one field for every id column of the label, indexed or not. The unique key
     * lists the id column names in order, so ids community_id and member_id give (community_id,
     * member_id).
     */
    private String createSolrSchema(VertexIndexInternal index, String name)
    {
        SchemaBuilder builder = new SchemaBuilder(name);
        builder.requestFieldIsAdded(new FieldSpecification.Builder(ColumnDefinitions.PROPERTY_KEY_ID.name())
                                                          .type(TrieIntField.class)
                                                          .dynamic(false)
                                                          .multiValued(true)
                                                          .wantsDocValues(true)
                                                          .build());
        builder.requestFieldIsAdded(new FieldSpecification.Builder(ColumnDefinitions.PROPERTY_ID.name())
                                                          .type(UUIDField.class)
                                                          .dynamic(false)
                                                          .multiValued(true)
                                                          .wantsDocValues(true)
                                                          .build());

        VertexLabelInternal label = index.vertexLabel();
        List<String> idColumnNames = label.idColumns().stream().map(Column::name).collect(Collectors.toList());

        // Id columns are skipped here because the loop below maps them with string indexing forced
        // on.
        addPropertyKeyFields(Sets.filter(index.propertyKeys(), propKey -> !idColumnNames.contains(propKey.name())), builder);

        for (PropertyKeyInternal propertyKey : label.propertyKeys())
        {
            if (idColumnNames.contains(propertyKey.name()))
            {
                // id columns are always mapped as string-indexed fields
                AbstractType<?> internalType = propertyKey.dataType().getCassandraType();
                Class<? extends FieldType> solrType = CASSANDRA_SOLR_TYPE_MAPPER.mapToSolrType(internalType.getClass(), true);

                FieldSpecification.Builder fieldBuilder = new FieldSpecification.Builder(propertyKey.name())
                                                                                .type(solrType)
                                                                                .multiValued(propertyKey.cardinality() == Cardinality.Multiple)
                                                                                .wantsDocValues(true);

                builder.requestFieldIsAdded(fieldBuilder.build());

                // An id column that the index holds with a both-ways text option also gets an
                // analyzed copy; other options on an id column add nothing, since its field type
                // is fixed above.
                Optional<? extends IndexedPropertyKeyInternal> indexedKey = index.propertyKeys().stream().filter(p -> propertyKey.name().equals(p.name())).findFirst();

                if (indexedKey.isPresent())
                {
                    IndexOptionInternal option = indexedKey.get().getIndexOption();
                    if (option.is(IndexOptionInternal.Type.TEXT) && option.asText().isBothIndex())
                    {
                        String analyzedFieldName = propertyKey.name() + ANALYZED_FIELD_SUFFIX;
                        FieldSpecification.Builder copyBuilder = new FieldSpecification.Builder(analyzedFieldName)
                                .type(TextField.class)
                                .multiValued(propertyKey.cardinality() == Cardinality.Multiple);
                        builder.requestFieldIsAdded(copyBuilder.build());
                        builder.addCopyField(propertyKey.name(), analyzedFieldName);
                    }
                }
            }
        }

        String idColumns = idColumnNames.stream().collect(Collectors.joining(", "));
        String solrUniqueKey = String.format("(%s)", idColumns);

        String schema = DocumentUtils.documentToString(builder.build(solrUniqueKey));
        logger.info("Generated solr schema for Graph index: {}", schema);
        return schema;
    }

    /**
     * Adds one Solr field per key to builder. A key with a both-ways text index gets a doc-valued
     * string field plus an analyzed text field without doc values, joined by a copy field; key
     * name yields name and name_analyzed. Every other key gets the type mapped from its Cassandra
     * type, with string indexing only for a string text option.
     */
    private void addPropertyKeyFields(Set<? extends IndexedPropertyKeyInternal> propertyKeys, SchemaBuilder builder)
    {
        for (IndexedPropertyKeyInternal propertyKey : propertyKeys)
        {
            IndexOptionInternal option = propertyKey.getIndexOption();
            if (option.is(IndexOptionInternal.Type.TEXT) && option.asText().isBothIndex())
            {
                boolean isMultiValued = propertyKey.cardinality() == Cardinality.Multiple;
                builder.requestFieldIsAdded(new FieldSpecification.Builder(propertyKey.name()).type(StrField.class)
                                                                                               .multiValued(isMultiValued)
                                                                                               .wantsDocValues(true)
                                                                                               .build());
                String analyzedFieldName = propertyKey.name() + ANALYZED_FIELD_SUFFIX;
                builder.requestFieldIsAdded(new FieldSpecification.Builder(analyzedFieldName).type(TextField.class)
                                                                                               .multiValued(isMultiValued)
                                                                                               .build());
                builder.addCopyField(propertyKey.name(), analyzedFieldName);
                // Skips the type mapping below, because the two fields above fully describe this
                // key.
                continue;
            }

            boolean isStringProperty = option.is(IndexOptionInternal.Type.TEXT) && option.asText().isStringIndex();
            AbstractType<?> internalType = propertyKey.dataType().getCassandraType();
            Class<? extends FieldType> solrType = CASSANDRA_SOLR_TYPE_MAPPER.mapToSolrType(internalType.getClass(), isStringProperty);

            FieldSpecification.Builder fieldBuilder = new FieldSpecification.Builder(propertyKey.name())
                                                                            .type(solrType)
                                                                            .multiValued(propertyKey.cardinality() == Cardinality.Multiple)
                                                                            .wantsDocValues(true);

            // Spatial fields carry extra type attributes. A custom type named after the key is
            // declared only when there are options; otherwise the field keeps the stock spatial
            // type.
            if (solrType == SpatialRecursivePrefixTreeFieldType.class)
            {
                Map<String, String> options = spatialTypeOptions(propertyKey);
                fieldBuilder.extraTypeAttributes(options);
                if (!options.isEmpty())
                    fieldBuilder.customTypeName(propertyKey.name());
            }

            builder.requestFieldIsAdded(fieldBuilder.build());
        }
    }

    /**
     * Collects the spatial type attributes for a geo-indexed key. Each entry is added only when
     * its source is present, so the map can be empty.
     */
    private Map<String, String> spatialTypeOptions(IndexedPropertyKeyInternal propertyKey)
    {
        IndexOptionInternal.GeoInternal geoOptions = propertyKey.getIndexOption().asGeo();

        // TODO - we probably should have full configuration support here

        ImmutableMap.Builder<String, String> optionsBuilder = ImmutableMap.builder();
        propertyKey.getValidator(BoundsValidator.class).ifPresent(v -> {
            optionsBuilder.put("geo", "false");
            // Bounds become a non-geo world envelope in minX, maxX, maxY, minY order. For x from 0
            // to 100 and y from -10 to 50, in a locale that uses a dot, it reads
            // ENVELOPE(0.000000, 100.000000, 50.000000, -10.000000).
            optionsBuilder.put("worldBounds", String.format("ENVELOPE(%f, %f, %f, %f)", v.minX(), v.maxX(), v.maxY(), v.minY()));
        });

        if (GeoIndexOptionsImpl.JTS_PRESENT)
        {
            optionsBuilder.put("spatialContextFactory", JtsSpatialContextFactory.class.getName());
            optionsBuilder.put("useJtsMulti", USE_JTS_MULTI_VALUE);
        }

        // A null value means the option is unset, so the attribute is left out.
        if (geoOptions.distErrPct() != null)
            optionsBuilder.put("distErrPct", String.valueOf(geoOptions.distErrPct()));

        if (geoOptions.maxDistErr() != null)
            optionsBuilder.put("maxDistErr", String.valueOf(geoOptions.maxDistErr()));

        return optionsBuilder.build();
    }

    /**
     * Returns columns minus indexColumns in the original order of columns, leaving both inputs
     * unchanged; the LinkedHashSet keeps that order and drops repeats.
     */
    private Set<Column<?>> difference(Collection<Column<?>> columns, Collection<Column<?>> indexColumns)
    {
        Set<Column<?>> clone = new LinkedHashSet<Column<?>>(columns);
        clone.removeAll(indexColumns);
        return clone;
    }

    /**
     * Reverses addIndex for a vertex index by its type. The CQL drops use IF EXISTS, so a repeated
     * drop succeeds, and a search index unloads its core.
     */
    public Statement dropIndex(VertexIndexInternal index)
    {
        switch (index.getType())
        {
            case Secondary:
                return CqlStatement.of("DROP INDEX IF EXISTS " + qName(index.getBackendName()));
            case Materialized:
                return CqlStatement.of("DROP MATERIALIZED VIEW IF EXISTS " + qName(index.getBackendName()));
            case Search:
                logger.info("Dropping solr core for dropped Graph index: {}" , index.name());
                return SolrStatement.unload(index.getBackendName());
            default:
                throw new UnsupportedOperationException("Unknown index type");
        }
    }

    /**
     * Creates the materialized view behind a property index, holding one property key's rows of
     * the label. It keeps the label's id partition key and clusters by id clustering columns, the
     * key id, the index columns and the property index clustering. It fails with
     * IllegalArgumentException for a null index, for a stored partition, or when an indexed column
     * is an id column.
     */
    public CqlStatement addIndex(PropertyIndexInternal index)
    {
        Preconditions.checkArgument(index != null && !partition.isPresent());

        int propertyKeyId = index.propertyKey().id().getId();
        VertexLabelInternal vertexLabel = index.vertexLabel();
        String sourceTable = QueryUtils.getTableName(vertexLabel, RelationType.Category.PropertyKey);

        LinkedHashSet<Column<?>> indexColumns = index.propertyKeys().stream().map(pKey -> pKey.getRelationColumn())
                                                     .collect(Collectors.toCollection(LinkedHashSet::new));

        Preconditions.checkArgument(Collections.disjoint(indexColumns, vertexLabel.idColumns()), "Cannot index id columns: %s", indexColumns);
        ColumnContainer idColumns = vertexLabel.idColumns();

        String statement = String.format("CREATE MATERIALIZED VIEW IF NOT EXISTS %s AS SELECT * FROM %s WHERE %s PRIMARY KEY ((%s), %s)",
                qName(QueryUtils.getTableName(index, Direction.OUT)),
                qName(sourceTable),
                columns(c -> c.cqlName() + (c.equals(ColumnDefinitions.PROPERTY_KEY_ID) ? " = " + propertyKeyId : " IS NOT NULL"), " AND ",
                        vertexLabel.idColumns(),
                        Collections.singletonList(ColumnDefinitions.PROPERTY_KEY_ID),
                        indexColumns,
                        ColumnDefinitions.PROPERTY_INDEX_CLUSTERING),
                columns(DDLQueryBuilder::asName, ", ",
                        idColumns.filter(Column.Type.PARTITION)),
                columns(DDLQueryBuilder::asName, ", ",
                        idColumns.filter(Column.Type.CLUSTERING),
                        Collections.singletonList(ColumnDefinitions.PROPERTY_KEY_ID),
                        indexColumns,
                        ColumnDefinitions.PROPERTY_INDEX_CLUSTERING));
        return CqlStatement.of(statement);
    }

    public CqlStatement dropIndex(PropertyIndexInternal index)
    {
        return CqlStatement.of("DROP MATERIALIZED VIEW IF EXISTS " + qName(QueryUtils.getTableName(index, Direction.OUT)));
    }

    /**
     * Creates the view behind an edge index for one direction, over the label's edge table or,
     * with a partition, over the partition table. Storing partition here moves both the view and
     * the source into the private keyspace through qName. BOTH is rejected because each call
     * builds the view for a single direction.
     */
    public CqlStatement addIndex(EdgeIndexInternal index, Direction direction, Optional<VertexPartitionInternal> partition)
    {
        Preconditions.checkArgument(direction != Direction.BOTH);
        this.partition = partition;

        // This id, derived from the direction and the edge label id, is pinned in the WHERE
        // clause, so the view keeps only rows carrying it.
        int compressedEdgeLabelId = QueryUtils.getCompressedEdgeLabelId(direction, index.edgeLabel().id().getId());
        String sourceTable = partition.isPresent() ? partition.get().name() : QueryUtils.getTableName(index.vertexLabel(), RelationType.Category.EdgeLabel);

        LinkedHashSet<Column<?>> indexColumns = index.propertyKeys().stream().map(pKey -> pKey.getRelationColumn())
                                                        .collect(Collectors.toCollection(LinkedHashSet::new));
        ColumnContainer columns = index.vertexLabel().columns(RelationType.Category.EdgeLabel);

        String statement = String.format("CREATE MATERIALIZED VIEW IF NOT EXISTS %s AS SELECT * FROM %s WHERE %s PRIMARY KEY ((%s), %s)",
                qName(QueryUtils.getTableName(index, direction)),
                qName(sourceTable),
                columns(c -> c.cqlName() + (c.equals(ColumnDefinitions.EDGE_LABEL_ID) ? " = " + compressedEdgeLabelId : " IS NOT NULL"), " AND ",
                        index.vertexLabel().idColumns(),
                        Collections.singletonList(ColumnDefinitions.EDGE_LABEL_ID),
                        indexColumns,
                        ColumnDefinitions.EDGE_INDEX_CLUSTERING),
                columns(DDLQueryBuilder::asName, ", ",
                        columns.filter(Column.Type.PARTITION)),
                columns(DDLQueryBuilder::asName, ", ",
                        columns.filter(Column.Type.CLUSTERING),
                        Collections.singletonList(ColumnDefinitions.EDGE_LABEL_ID),
                        difference(indexColumns, index.vertexLabel().idColumns()),
                        ColumnDefinitions.EDGE_INDEX_CLUSTERING));
        return CqlStatement.of(statement);
    }

    /**
     * Like addIndex, this stores partition on the builder, and later calls on the same builder
     * keep that keyspace choice.
     */
    public CqlStatement dropIndex(EdgeIndexInternal index, Direction direction, Optional<VertexPartitionInternal> partition)
    {
        this.partition = partition;
        // With a partition, the view is the one addIndex made in the private keyspace.
        return CqlStatement.of("DROP MATERIALIZED VIEW IF EXISTS " + qName(QueryUtils.getTableName(index, direction)));
    }

    /**
     * Builds the custom index that links a partition table in the private keyspace to the vertex
     * label's edge table. Its options give that keyspace, the table id and name, the edge label
     * id, the label id, the adjacent label id and the opposite of the partition's direction. The
     * index name is escaped but not qualified.
     */
    public CqlStatement addPartition(VertexLabelInternal vertexLabel, VertexPartitionInternal partition, UUID tableId)
    {
        // Registers the partition as a custom index on the edge table of the vertex label
        String statement = String.format("CREATE CUSTOM INDEX IF NOT EXISTS %s " +
                        "ON %s() USING 'com.datastax.bdp.graph.index.PartitionedVertexTable' WITH OPTIONS = " +
                        "{'keyspace': '%s', 'partitioned_table_id': '%s', 'partition_table_name': '%s', '" + ColumnDefinitions.EDGE_LABEL_ID.name() + "': '%s', 'label_id': '%s', '" + ColumnDefinitions.ADJACENT_LABEL_ID.name() + "': '%s', 'direction': '%s'}",
                DataStore.escapeName(partitionIndexNameForVertexLabel(partition, vertexLabel)),
                qName(QueryUtils.getTableName(vertexLabel, RelationType.Category.EdgeLabel)),
                Keyspace.Pvt.keyspace(keyspace()),
                tableId,
                partition.tableName(vertexLabel),
                partition.edgeLabel().id(),
                vertexLabel.id(),
                partition.adjacentLabelId(),
                partition.direction().opposite());

        return CqlStatement.of(statement);
    }

    /**
     * Drops the custom index made by addPartition, found by the same derived name.
     */
    public CqlStatement dropPartition(VertexPartition removedPartition, VertexLabelInternal vertexLabel)
    {
        return CqlStatement.of("DROP INDEX IF EXISTS " + qName(partitionIndexNameForVertexLabel(removedPartition, vertexLabel)));
    }

    @Override
    public DDLQueryBuilder clone()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the name unescaped; label person and partition p1 give person_p1.
     */
    public String partitionIndexNameForVertexLabel(VertexPartition partition, VertexLabelInternal vertexLabel)
    {
        return String.format("%s_%s", vertexLabel.name(), partition.name());
    }

    /**
     * Creates one of the graph's keyspaces; with base g and Keyspace.System the name is g_system.
     * Without a base keyspace or a replication config it fails with IllegalArgumentException, so
     * replicationConfig must be called first.
     */
    public CqlStatement createKeyspace(Keyspace keyspace)
    {
        Preconditions.checkArgument(keyspace() != null);
        Preconditions.checkArgument(replicationConfig != null);
        return CqlStatement.of("CREATE KEYSPACE IF NOT EXISTS " + DataStore.escapeName(keyspace.keyspace(keyspace())) + " WITH REPLICATION = " + replicationConfig);
    }

    public DDLQueryBuilder replicationConfig(String replicationConfig)
    {
        this.replicationConfig = replicationConfig;
        return this;
    }

    /**
     * Along with the two renderers below, turns a column into text for select lists and keys,
     * table declarations, or view WHERE clauses.
     */
    protected static String asName(Column<?> c)
    {
        return c.cqlName();
    }

    protected static String asDeclaration(Column<?> c)
    {
        return c.cqlName() +
                " " +
                c.cqlType();
    }

    protected static String asCondition(Column<?> c)
    {
        return c.cqlName() +
                " IS NOT NULL";
    }

    /**
     * Joins the column groups in order, keeps only the first of equal columns and renders each
     * with transformation. Groups [a, b] and [b, c] with asName and a comma delimiter give a, b,
     * c.
     */
    protected static String columns(Function<Column<?>, String> transformation,
                                    String delimiter,
                                    Collection<? extends Column<?>>... columns)
    {
        return Arrays.stream(columns)
                .flatMap(c -> c.stream())
                .distinct()
                .map(transformation)
                .collect(Collectors.joining(delimiter));
    }

    /**
     * IF EXISTS lets a repeated drop of the same keyspace succeed.
     */
    public CqlStatement dropKeyspace(Keyspace keyspace)
    {
        return CqlStatement.of("DROP KEYSPACE IF EXISTS " + DataStore.escapeName(keyspace.keyspace(keyspace())));
    }
}
