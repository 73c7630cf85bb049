/*
 * Holds one graph's schema model in memory as three name-keyed maps of property keys, edge labels
 * and vertex labels, loaded from shared data when built. Builders, getOrCreate methods, the
 * copying add methods, remove and clear change only these maps. Nothing reaches shared data until
 * commit checks ALTER permission and writes every element through one mutation. Top-level elements
 * have root as parent, which is how their schema() leads back to this instance. Built-in keys come
 * from one static implicit set.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.Data;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.api.DseGraphInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeLabel;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.api.model.PropertyKey;
import com.datastax.bdp.graph.api.model.Schema;
import com.datastax.bdp.graph.api.model.ValueType;
import com.datastax.bdp.graph.api.model.config.GraphConfig;
import com.datastax.bdp.graph.impl.DseGraphFactoryImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.Implicits;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.schema.validator.BoundsValidator;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.Permission;
import org.apache.cassandra.exceptions.UnauthorizedException;
import org.apache.cassandra.service.QueryState;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The graph's schema model. It is kept in the graph's schema shared data, one key per property
 * key, edge label and vertex label (namespaced by kind, named by the element), and read from it
 * when built. commit() writes the whole model back through the migrations listener, which brings
 * the database's tables in line before the new version goes live.
 */
public class SchemaImpl implements SchemaInternal {
    private static final Logger logger = LoggerFactory.getLogger(SchemaImpl.class);

    /**
     * Shared-data namespaces, one per kind; the key name inside each is the element's name.
     */
    static final Data.Namespace PROPERTY_KEYS = Data.Namespace.forName("propertyKey");
    static final Data.Namespace EDGE_LABELS = Data.Namespace.forName("edgeLabel");
    static final Data.Namespace VERTEX_LABELS = Data.Namespace.forName("vertexLabel");

    /**
     * One set for every instance; its map is filled only while it is being built.
     */
    private static final Implicits IMPLICITS = new ImplicitsImpl();

    /**
     * sharedData, idFactory and the other collaborators are set only by injection; of() sets just
     * keyspace and objectMapper.
     */
    private SharedData sharedData;
    private SchemaIdFactory idFactory;
    private Context context;
    private GraphContext graphContext;
    private SharedData.Listener migrationsListener;
    private ObjectMapper objectMapper;
    private Authorization authorization = Authorization.AUTHORIZED;
    private String keyspace;
    private Optional<AuthenticatedUser> user = Optional.empty();
    private Optional<QueryState> queryState = Optional.empty();
    private ExecutorService executor;
    private DataStore dataStore;

    /**
     * Keyed by element name, in insertion order; after load that is id order, followed by elements
     * added later.
     */
    private final Map<String, PropertyKeyImpl> propertyKeys = new LinkedHashMap<>();
    private final Map<String, EdgeLabelImpl> edgeLabels = new LinkedHashMap<>();
    private final Map<String, VertexLabelImpl> vertexLabels = new LinkedHashMap<>();

    /**
     * The parent of the top-level elements; their schema is this one.
     */
    private final SchemaElementInternal root = new AbstractSchemaElement() {
        @Override
        public SchemaInternal schema() {
            return SchemaImpl.this;
        }

        @Override
        public void setMutated() {
        }
    };

    /**
     * A schema of no graph: the home of detached copies and of the versions that migrations compare.
     */
    SchemaImpl() {
    }

    @Inject
    SchemaImpl(@com.datastax.bdp.graph.inject.Schema SharedData sharedData,
               SchemaIdFactory idFactory,
               Context context,
               GraphContext graphContext,
               @com.datastax.bdp.graph.inject.Schema SharedData.Listener migrationsListener,
               ObjectMapper objectMapper,
               Authorization authorization,
               @GraphKeyspace String keyspace,
               Optional<AuthenticatedUser> user,
               Optional<QueryState> queryState,
               ExecutorService executor,
               DataStore dataStore) {
        this.sharedData = sharedData;
        this.idFactory = idFactory;
        this.context = context;
        this.graphContext = graphContext;
        this.migrationsListener = migrationsListener;
        this.objectMapper = objectMapper;
        this.authorization = authorization;
        this.keyspace = keyspace;
        this.user = user;
        this.queryState = queryState;
        this.executor = executor;
        this.dataStore = dataStore;
        // load is called only after every field is assigned.
        load(sharedData);
    }

    /**
     * The schema that a version of the shared data holds, for the graph of the keyspace.
     */
    public static SchemaImpl of(String keyspace, Data data, ObjectMapper objectMapper) {
        // The result can be read and compared, but it has no id factory, shared data or data
        // store, so newId fails on it.
        SchemaImpl schema = new SchemaImpl();
        schema.keyspace = keyspace;
        schema.objectMapper = objectMapper;
        schema.load(data);
        return schema;
    }

    /**
     * Reads every element, in the order of their ids (the order they were made in).
     */
    private void load(Data data) {
        // Each element read is copied into this schema through its cloning constructor and the
        // read object is dropped; a later element with the same name replaces an earlier one in
        // the map.
        read(data, PROPERTY_KEYS, PropertyKeyImpl.class).forEach(p -> propertyKeys.put(p.name(), new PropertyKeyImpl(this, p)));
        read(data, EDGE_LABELS, EdgeLabelImpl.class).forEach(e -> edgeLabels.put(e.name(), new EdgeLabelImpl(this, e)));
        read(data, VERTEX_LABELS, VertexLabelImpl.class).forEach(v -> vertexLabels.put(v.name(), new VertexLabelImpl(this, v)));
    }

    private static <T extends SchemaElementInternal> List<T> read(Data data, Data.Namespace namespace, Class<T> type) {
        // Every key of the namespace is fetched and the elements are sorted by numeric id: ids 9,
        // 2, 5 load as 2, 5, 9. Ids are compared only within one namespace.
        return data.keySet(namespace).stream()
                .map(key -> data.get(key.as(type)))
                .sorted(Comparator.comparingInt(e -> e.id().getId()))
                .collect(Collectors.toList());
    }

    /**
     * Puts every element into the mutation and removes the keys of those that are gone.
     */
    public void commitToLive(SharedData.MutationBuilder mutation) {
        // Property keys are written first, then edge labels, then vertex labels, all into the one
        // mutation.
        write(mutation, PROPERTY_KEYS, propertyKeys, PropertyKeyImpl.class);
        write(mutation, EDGE_LABELS, edgeLabels, EdgeLabelImpl.class);
        write(mutation, VERTEX_LABELS, vertexLabels, VertexLabelImpl.class);
    }

    private static <T> void write(SharedData.MutationBuilder mutation, Data.Namespace namespace, Map<String, T> elements, Class<T> type) {
        // Keys stored in the namespace but gone from the map are removed: with a and b stored and
        // b and c in the map, a is removed, then b and c are put.
        for (Data.Key<?> key : mutation.keySet(namespace)) {
            if (!elements.containsKey(key.name()))
                mutation.remove(key);
        }
        // Every element is put again, changed or not, under a key made from its name and class.
        elements.forEach((name, element) -> mutation.put(namespace.key(name, type), element));
    }

    /**
     * Needs ALTER on the graph's keyspace.
     */
    @Override
    public void commit() {
        // Permission is checked before the mutation is built, so a refused commit writes nothing;
        // the in-memory changes remain either way.
        if (!authorization.hasKeyspaceAccess(user, queryState, keyspace, Permission.ALTER))
            throw new UnauthorizedException(String.format("No ALTER permission on the schema of keyspace '%s'", keyspace));
        SharedData.MutationBuilder mutation = sharedData.mutationBuilder();
        commitToLive(mutation);
        // The migrations listener given at injection receives the mutation as it commits.
        mutation.commit(migrationsListener);
    }

    @Override
    public void applyMigration(String migrationName, Consumer<Schema> migrationAction) {
        logger.info("Applying schema migration {} to {}", migrationName, keyspace);
        // Runs the action on this model only; it writes nothing, so a commit is still needed.
        migrationAction.accept(this);
    }

    @Override
    public PropertyKeyInternal propertyKey(String name) {
        // A null name gives null instead of reaching the map.
        return name == null ? null : propertyKeys.get(name);
    }

    @Override
    public PropertyKeyInternal propertyKey(SchemaIdInternal id) {
        return byId(propertyKeys, id);
    }

    @Override
    public VertexLabelInternal vertexLabel(String name) {
        return name == null ? null : vertexLabels.get(name);
    }

    @Override
    public VertexLabelInternal vertexLabel(SchemaIdInternal id) {
        return byId(vertexLabels, id);
    }

    @Override
    public EdgeLabelInternal edgeLabel(String name) {
        return name == null ? null : edgeLabels.get(name);
    }

    @Override
    public EdgeLabelInternal edgeLabel(SchemaIdInternal id) {
        return byId(edgeLabels, id);
    }

    private static <T extends SchemaElementInternal> T byId(Map<String, T> elements, SchemaIdInternal id) {
        // Linear scan comparing ids with equals; a null id gives null.
        return id == null ? null : elements.values().stream().filter(e -> id.equals(e.id())).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends VertexLabelInternal> vertexLabels() {
        // A snapshot: the copy is unmodifiable, and later adds or removals in the model do not
        // show in it.
        return Collections.unmodifiableCollection(new ArrayList<>(vertexLabels.values()));
    }

    @Override
    public Collection<? extends EdgeLabelInternal> edgeLabels() {
        return Collections.unmodifiableCollection(new ArrayList<>(edgeLabels.values()));
    }

    @Override
    public Collection<? extends PropertyKeyInternal> propertyKeys() {
        return Collections.unmodifiableCollection(new ArrayList<>(propertyKeys.values()));
    }

    @Override
    public Mode mode() {
        // Always Default, so getEffectiveAllowScan below is always true and the effective mode
        // name is Default's.
        return Mode.Default;
    }

    @Override
    public PropertyKeyBuilder buildPropertyKey(String name, ValueType valueType) {
        // A public ValueType that is not already internal is mapped to its internal counterpart.
        return new PropertyKeyBuilder(name, valueType instanceof ValueTypeInternal
                ? (ValueTypeInternal) valueType : BasicValueTypeInternal.getInternalTypeFor(valueType));
    }

    @Override
    public PropertyKeyBuilder buildPropertyKey(String name, Class<?> clazz) {
        return new PropertyKeyBuilder(name, BasicValueTypeInternal.getValueTypeFor(clazz));
    }

    @Override
    public VertexLabelBuilder buildVertexLabel(String name) {
        return new VertexLabelBuilder(name);
    }

    @Override
    public EdgeLabelBuilder buildEdgeLabel(String name) {
        return new EdgeLabelBuilder(name);
    }

    @Override
    public void clear() {
        // Iterates over copies because removal changes the maps; PropertyKeyImpl.remove, for
        // instance, drops the key from propertyKeys while the loop runs. Labels go before keys.
        new ArrayList<>(vertexLabels.values()).forEach(VertexLabelImpl::remove);
        new ArrayList<>(edgeLabels.values()).forEach(EdgeLabelImpl::remove);
        new ArrayList<>(propertyKeys.values()).forEach(PropertyKeyImpl::remove);
    }

    /**
     * The traversal source of the schema's graph: the open graph of its keyspace.
     */
    @Override
    public GraphTraversalSource traversal() {
        // Only a graph already open for this keyspace is used; with no keyspace, or no open graph,
        // UnsupportedOperationException is thrown.
        Optional<DseGraphInternal> graph = keyspace == null ? Optional.empty() : DseGraphFactoryImpl.getFactory().getIfOpen(keyspace);
        return graph.orElseThrow(() -> new UnsupportedOperationException("The schema model of " + keyspace + " holds no graph to traverse"))
                    .traversal();
    }

    @Override
    public GraphConfig configuration() {
        // This model keeps no configuration; callers get null.
        return null;
    }

    @Override
    public String getEffectiveSchemaMode() {
        return mode().name();
    }

    @Override
    public boolean getEffectiveAllowScan() {
        return mode() != Mode.Production;
    }

    @Override
    public boolean isStandardIdKey(PropertyKey key) {
        // A key is a standard id key when ColumnDefinitions has a standard id column of its name.
        return ColumnDefinitions.getStandardIdColumn(key.name()).isPresent();
    }

    @Override
    public VertexLabelInternal getOrCreateVertexLabel(String name) {
        VertexLabelInternal vertexLabel = vertexLabel(name);
        // An existing label is returned unchanged; otherwise one is built with the builder's
        // defaults: no partition or clustering keys and no TTL.
        return vertexLabel != null ? vertexLabel : buildVertexLabel(name).add();
    }

    @Override
    public EdgeLabelInternal getOrCreateEdgeLabel(String name, VertexLabelInternal source, VertexLabelInternal target) {
        EdgeLabelInternal edgeLabel = edgeLabel(name);
        if (edgeLabel == null)
            edgeLabel = buildEdgeLabel(name).add();
        // The OUT adjacency from source to target is added on every call, also when the label
        // already existed; both vertex labels must be non-null.
        source.addAdjacency(edgeLabel, Direction.OUT, target);
        return edgeLabel;
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality, String name, ValueTypeInternal valueType) {
        PropertyKeyInternal propertyKey = propertyKey(name);
        // An existing key is returned as is: the given cardinality and type are not compared with
        // it.
        return propertyKey != null ? propertyKey : buildPropertyKey(name, valueType).cardinality(cardinality).add();
    }

    /**
     * Vertex labels draw from their own range of ids.
     */
    @Override
    public SchemaIdInternal newId(SchemaElementInternal element) {
        // Only an injected schema has an id factory; others fail with IllegalStateException.
        Preconditions.checkState(idFactory != null, "Schema of %s hands out no ids", keyspace);
        return idFactory.create(element instanceof VertexLabelInternal ? SchemaIdInternal.Type.VertexLabel : SchemaIdInternal.Type.Other);
    }

    @Override
    public void remove(VertexLabelInternal vertexLabel) {
        // Only the map entry of that name is dropped here.
        vertexLabels.remove(vertexLabel.name());
    }

    /**
     * The label also leaves every vertex label that names it.
     */
    @Override
    public void remove(EdgeLabelInternal edgeLabel) {
        edgeLabels.remove(edgeLabel.name());
        // Each vertex label is asked to drop the edge label, whether it held it or not.
        vertexLabels.values().forEach(v -> v.removeEdgeLabel(edgeLabel));
    }

    /**
     * The key also leaves every element that holds it.
     */
    @Override
    public void remove(PropertyKeyInternal propertyKey) {
        // The key leaves the map first, so the sweep below never visits it; the sweep also covers
        // the remaining keys, which strips it where it is a meta-property.
        propertyKeys.remove(propertyKey.name());
        Stream.of(vertexLabels.values(), edgeLabels.values(), propertyKeys.values())
                .flatMap(Collection::stream)
                .forEach(e -> e.removePropertyKey(propertyKey));
    }

    /**
     * A new vertex label with the given one's id, name, TTL and id keys; the rest is added to it
     * by the caller.
     */
    @Override
    public VertexLabelInternal addVertexLabel(VertexLabelInternal vertexLabel) {
        // Collects the names of one kind of id key, in the order the label lists them.
        Function<IdPropertyKey.Type, List<String>> keys = type -> vertexLabel.idPropertyKeys().stream()
                .filter(k -> k.getType() == type).map(k -> k.name()).collect(Collectors.toList());
        // A standard-id label gets no partition keys, while routing and clustering keys are copied
        // in both cases. The label is put by name, so one of the same name is replaced.
        VertexLabelImpl added = new VertexLabelImpl(root, vertexLabel.id(), vertexLabel.name(), vertexLabel.ttl(),
                keys.apply(IdPropertyKey.Type.Routing), vertexLabel.hasStandardId() ? Collections.emptyList() : keys.apply(IdPropertyKey.Type.Partition),
                keys.apply(IdPropertyKey.Type.Clustering));
        vertexLabels.put(added.name(), added);
        return added;
    }

    /**
     * A new key with the given one's id and definition, without its meta-properties.
     */
    @Override
    public PropertyKeyInternal addPropertyKey(PropertyKeyInternal propertyKey) {
        // The constructor marks the key new; putting by name replaces any key of the same name.
        PropertyKeyImpl added = new PropertyKeyImpl(root, propertyKey.id(), propertyKey.name(), propertyKey.dataType(),
                propertyKey.ttl(), propertyKey.cardinality(), propertyKey.validators());
        propertyKeys.put(added.name(), added);
        return added;
    }

    /**
     * A new label with the given one's id and definition, without its properties.
     */
    @Override
    public EdgeLabelInternal addEdgeLabel(EdgeLabelInternal edgeLabel) {
        EdgeLabelImpl added = new EdgeLabelImpl(root, edgeLabel.id(), edgeLabel.name(), edgeLabel.directionality(),
                edgeLabel.ttl(), edgeLabel.cardinality());
        // Marked new here, as the edge label builder also does.
        added.setNew();
        edgeLabels.put(added.name(), added);
        return added;
    }

    @Override
    public Implicits implicits() {
        return IMPLICITS;
    }

    @Override
    public SchemaElementInternal root() {
        return root;
    }

    @Override
    public DataStore getDataStore() {
        return dataStore;
    }

    @Override
    public String getKeyspace() {
        return keyspace;
    }

    /**
     * Collects a key's definition; nothing enters the model until add.
     */
    public class PropertyKeyBuilder implements PropertyKey.Builder {
        private final String name;
        private final ValueTypeInternal valueType;
        /**
         * Single cardinality and no TTL unless set.
         */
        private Cardinality cardinality = Cardinality.Single;
        private Optional<Duration> ttl = Optional.empty();
        private final List<PropertyKey.Validator<?>> validators = new ArrayList<>();

        PropertyKeyBuilder(String name, ValueTypeInternal valueType) {
            Preconditions.checkArgument(name != null, "Name is required");
            Preconditions.checkArgument(valueType != null, "Value type is required");
            this.name = name;
            this.valueType = valueType;
        }

        @Override
        public PropertyKeyBuilder cardinality(Cardinality cardinality) {
            this.cardinality = cardinality;
            return this;
        }

        @Override
        public PropertyKeyBuilder ttl(Duration ttl) {
            // A null TTL clears any earlier one.
            this.ttl = Optional.ofNullable(ttl);
            return this;
        }

        @Override
        public PropertyKeyBuilder bounds(double minX, double minY, double maxX, double maxY) {
            // Refused unless the value type is geometric; each call adds another validator.
            Preconditions.checkArgument(valueType.isGeometry(), "Bounds apply to geometric keys only, not %s", valueType.name());
            validators.add(new BoundsValidator(minX, minY, maxX, maxY));
            return this;
        }

        @Override
        public PropertyKeyInternal add() {
            // Names must be new; a second add from the same builder fails here because the key
            // then exists.
            Preconditions.checkArgument(propertyKey(name) == null, "Property key '%s' already exists", name);
            // The constructor marks the key new and copies the validators list, so later builder
            // calls leave the added key unchanged.
            PropertyKeyImpl propertyKey = new PropertyKeyImpl(root, AbstractSchemaElement.NEW_ID, name, valueType, ttl, cardinality, validators);
            propertyKeys.put(name, propertyKey);
            return propertyKey;
        }
    }

    public class VertexLabelBuilder implements com.datastax.bdp.graph.api.model.VertexLabel.Builder {
        private final String name;
        /**
         * Empty unless set; each setter call replaces the earlier list.
         */
        private List<String> partitionKeys = Collections.emptyList();
        private List<String> clusteringKeys = Collections.emptyList();
        private Optional<Duration> ttl = Optional.empty();

        VertexLabelBuilder(String name) {
            Preconditions.checkArgument(name != null, "Name is required");
            this.name = name;
        }

        @Override
        public VertexLabelBuilder partitionKey(String... propertyKeys) {
            // Arrays.asList wraps the given array as a fixed-size list without copying it.
            this.partitionKeys = Arrays.asList(propertyKeys);
            return this;
        }

        @Override
        public VertexLabelBuilder clusteringKey(String... propertyKeys) {
            this.clusteringKeys = Arrays.asList(propertyKeys);
            return this;
        }

        @Override
        public VertexLabelBuilder ttl(Duration ttl) {
            this.ttl = Optional.ofNullable(ttl);
            return this;
        }

        /**
         * Clustering keys need partition keys.
         */
        @Override
        public VertexLabelInternal add() {
            Preconditions.checkArgument(vertexLabel(name) == null, "Vertex label '%s' already exists", name);
            // clusteringKey("c") alone fails here; partitionKey("p") alone, or both together,
            // pass.
            Preconditions.checkArgument(clusteringKeys.isEmpty() || !partitionKeys.isEmpty(), "Clustering keys need a partition key");
            // Labels made by the builder get no routing keys.
            VertexLabelImpl vertexLabel = new VertexLabelImpl(root, AbstractSchemaElement.NEW_ID, name, ttl,
                    Collections.emptyList(), partitionKeys, clusteringKeys);
            vertexLabels.put(name, vertexLabel);
            return vertexLabel;
        }
    }

    /**
     * Edge labels are bidirectional: an edge is kept at both of its vertices.
     */
    public class EdgeLabelBuilder implements EdgeLabelInternal.Builder {
        private final String name;
        /**
         * Edges default to Multiple cardinality, unlike property keys.
         */
        private Cardinality cardinality = Cardinality.Multiple;
        private Optional<Duration> ttl = Optional.empty();

        EdgeLabelBuilder(String name) {
            Preconditions.checkArgument(name != null, "Name is required");
            this.name = name;
        }

        @Override
        public EdgeLabelBuilder cardinality(Cardinality cardinality) {
            this.cardinality = cardinality;
            return this;
        }

        @Override
        public EdgeLabelBuilder ttl(Duration ttl) {
            this.ttl = Optional.ofNullable(ttl);
            return this;
        }

        @Override
        public EdgeLabelInternal add() {
            Preconditions.checkArgument(edgeLabel(name) == null, "Edge label '%s' already exists", name);
            EdgeLabelImpl edgeLabel = new EdgeLabelImpl(root, AbstractSchemaElement.NEW_ID, name,
                    EdgeLabel.Directionality.Bidirectional, ttl, cardinality);
            edgeLabel.setNew();
            edgeLabels.put(name, edgeLabel);
            return edgeLabel;
        }
    }

    /**
     * The implicit keys, with reserved (negative) ids.
     */
    private static final class ImplicitsImpl implements Implicits {
        /**
         * Declared first because field initializers run in textual order and each add below writes
         * into this map; any lower, it would still be null when the first add runs.
         */
        private final Map<String, PredefinedPropertyKey> byName = new LinkedHashMap<>();
        private final PredefinedPropertyKey vertexExists = add("~vertex_exists", BasicValueTypeInternal.Boolean, ColumnDefinitions.VERTEX_EXISTS);
        private final PredefinedPropertyKey id = add("~id", ImplicitValueType.GRAPH_ID);
        private final PredefinedPropertyKey temporaryId = add("~temporary_id", ImplicitValueType.GENERIC);
        private final PredefinedPropertyKey localRelationId = add("~local_id", BasicValueTypeInternal.Uuid);
        private final PredefinedPropertyKey label = add("~label", BasicValueTypeInternal.Text);
        private final PredefinedPropertyKey key = add("~key", BasicValueTypeInternal.Text);
        private final PredefinedPropertyKey relationType = add("~relation_type", ImplicitValueType.GENERIC);
        private final PredefinedPropertyKey value = add("~value", ImplicitValueType.GENERIC);
        private final PredefinedPropertyKey adjacentId = add("~adjacent_id", ImplicitValueType.GRAPH_ID);
        private final PredefinedPropertyKey timestamp = add("~timestamp", BasicValueTypeInternal.Bigint);
        private final PredefinedPropertyKey ttl = add("~ttl", BasicValueTypeInternal.Int);
        private final PredefinedPropertyKey score = add("~score", BasicValueTypeInternal.Double);
        private final PredefinedPropertyKey type = add("~type", ImplicitValueType.GENERIC);
        private final PredefinedPropertyKey outKey = add("~out_vertex", ImplicitValueType.GRAPH_ID);
        private final PredefinedPropertyKey inKey = add("~in_vertex", ImplicitValueType.GRAPH_ID);

        private PredefinedPropertyKey add(String name, ValueTypeInternal type) {
            return add(name, type, null);
        }

        private PredefinedPropertyKey add(String name, ValueTypeInternal type, Column<?> column) {
            // Ids count down from -1 in declaration order: ~vertex_exists gets -1, ~id gets -2,
            // and so on to ~in_vertex at -15.
            PredefinedPropertyKey key = new PredefinedPropertyKey(name, -1 - byName.size(), type, column);
            byName.put(name, key);
            return key;
        }

        public PredefinedPropertyKey vertexExists() { return vertexExists; }
        public PredefinedPropertyKey id() { return id; }
        public PredefinedPropertyKey temporaryId() { return temporaryId; }
        public PredefinedPropertyKey localRelationId() { return localRelationId; }
        public PredefinedPropertyKey label() { return label; }
        public PredefinedPropertyKey key() { return key; }
        public PredefinedPropertyKey relationType() { return relationType; }
        public PredefinedPropertyKey value() { return value; }
        public PredefinedPropertyKey adjacentId() { return adjacentId; }
        public PredefinedPropertyKey timestamp() { return timestamp; }
        public PredefinedPropertyKey ttl() { return ttl; }
        public PredefinedPropertyKey score() { return score; }
        public PredefinedPropertyKey type() { return type; }
        public PredefinedPropertyKey outKey() { return outKey; }
        public PredefinedPropertyKey inKey() { return inKey; }

        public PredefinedPropertyKey byName(String name) {
            // Null for unknown names.
            return byName.get(name);
        }

        public PredefinedPropertyKey byId(SchemaIdInternal id) {
            // Linear scan over the fifteen keys by id; an unknown id gives null.
            return byName.values().stream().filter(k -> k.id().equals(id)).findFirst().orElse(null);
        }
    }
}
