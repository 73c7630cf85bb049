package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.gcore.inject.AutoClosableRegistry;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.exception.SchemaViolationException;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntriesStandardImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntry;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntryImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.data.adjacency.Mutation;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.vertexcache.TransactionVertexCache;
import com.datastax.bdp.graph.impl.element.ElementIdMapper;
import com.datastax.bdp.graph.impl.element.relation.DsegEdgeImpl;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.DsegRelationImpl;
import com.datastax.bdp.graph.impl.element.relation.DsegVertexPropertyImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.EdgeIdInternalImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.RelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationIdStandardImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalSinglePropertyIdImpl;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalGeneralImpl;
import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilder;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderFactory;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.IdPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;
import com.datastax.dse.byos.shade.com.google.common.collect.Lists;
import com.datastax.dse.byos.shade.com.google.common.collect.Sets;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.ElementHelper;

/**
 * A transaction on a graph with the objects its component built for it. It creates the vertices,
 * edges and properties it adds, keeps them and the ones it removes in its containers until commit
 * persists them through the adjacency store, and reads the others from that store. Closing it closes
 * what the transaction registered, its context first.
 */
public class DsegTransactionImpl implements DsegTransaction, AutoCloseable {

    final DseGraphImpl graph;
    final TransactionContext context;
    final SchemaInternal schema;
    final AdjacencyListStore adjacencyListStore;
    final IndexStoreCache indexStoreCache;
    final VertexIdAssigner vertexIdAssigner;
    final VertexQueryBuilderFactory vertexQueryBuilderFactory;
    final GraphQueryBuilderFactory graphQueryBuilderFactory;
    final ThreadingModel threadingModel;
    final AddedRelationsContainer addedRelations;
    final DeletedRelationsContainer deletedRelations;
    final TransactionIndexCache indexCache;
    final TransactionVertexCache vertexCache;
    final boolean readOnly;
    final boolean useCaches;
    final AutoClosableRegistry autoClosableRegistry;

    public DsegTransactionImpl(DseGraphImpl graph, TransactionContext context, SchemaInternal schema,
                               AdjacencyListStore adjacencyListStore, IndexStoreCache indexStoreCache,
                               VertexIdAssigner vertexIdAssigner, VertexQueryBuilderFactory vertexQueryBuilderFactory,
                               GraphQueryBuilderFactory graphQueryBuilderFactory, ThreadingModel threadingModel,
                               AddedRelationsContainer addedRelations, DeletedRelationsContainer deletedRelations,
                               TransactionIndexCache indexCache, TransactionVertexCache vertexCache, Boolean readOnly,
                               Boolean useCaches, AutoClosableRegistry autoClosableRegistry) {
        this.graph = graph;
        this.context = context;
        this.schema = schema;
        this.adjacencyListStore = adjacencyListStore;
        this.indexStoreCache = indexStoreCache;
        this.vertexIdAssigner = vertexIdAssigner;
        this.vertexQueryBuilderFactory = vertexQueryBuilderFactory;
        this.graphQueryBuilderFactory = graphQueryBuilderFactory;
        this.threadingModel = threadingModel;
        this.addedRelations = addedRelations;
        this.deletedRelations = deletedRelations;
        this.indexCache = indexCache;
        this.vertexCache = vertexCache;
        this.readOnly = readOnly;
        this.useCaches = useCaches;
        this.autoClosableRegistry = autoClosableRegistry;
    }

    public DseGraphImpl graph() {
        return graph;
    }

    public SchemaInternal schema() {
        return schema;
    }

    @Override
    public AddedRelationsContainer addedRelations() {
        return addedRelations;
    }

    @Override
    public DeletedRelationsContainer deletedRelations() {
        return deletedRelations;
    }

    /**
     * A new vertex of the label given by T.label (else the default label) with the properties given.
     * The schema must have the label and the label the keys; otherwise nothing is added. A vertex of a
     * label with its own id takes it from the values of its id keys, which must all be given.
     */
    public DsegVertexImpl addVertex(Object... keyValues) {
        ElementHelper.legalPropertyKeyValueArray(keyValues);
        if (ElementHelper.getIdValue(keyValues).isPresent())
            throw Vertex.Exceptions.userSuppliedIdsNotSupported();
        String label = ElementHelper.getLabelValue(keyValues).orElse(Vertex.DEFAULT_LABEL);
        VertexLabelInternal vertexLabel = schema.vertexLabel(label);
        if (vertexLabel == null)
            throw new SchemaViolationException("Unknown vertex label '%s'", label);
        List<PropertyKeyInternal> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i] instanceof String) {
                PropertyKeyInternal key = propertyKey(vertexLabel, (String) keyValues[i]);
                keys.add(key);
                values.add(key.convert(keyValues[i + 1]));
            }
        }
        VertexIdInternal id = vertexLabel.hasStandardId() ? vertexIdAssigner.assignId(vertexLabel) : generalId(vertexLabel, keys, values);
        DsegVertexImpl vertex = new DsegVertexImpl(this, vertexLabel, id);
        vertexCache.add(vertex.assignedId(), vertex);
        addedRelations.add(existsProperty(vertex, true));
        for (int i = 0; i < keys.size(); i++)
            addedRelations.add(new DsegVertexPropertyImpl<>(vertex, keys.get(i), localId(keys.get(i)), values.get(i), true,
                                                            Collections.emptyMap()));
        return vertex;
    }

    /**
     * The values of the label's id keys, in their order; they are taken out of the keys and values, as the id
     * columns hold them.
     */
    private static VertexIdInternal generalId(VertexLabelInternal vertexLabel, List<PropertyKeyInternal> keys, List<Object> values) {
        List<Object> subIds = new ArrayList<>();
        for (IdPropertyKeyInternal idKey : vertexLabel.idPropertyKeys()) {
            int i = Iterables.indexOf(keys, key -> key.name().equals(idKey.name()));
            if (i < 0)
                throw new SchemaViolationException("Vertex label '%s' requires a value of its id property key '%s'", vertexLabel.name(), idKey.name());
            keys.remove(i);
            subIds.add(values.remove(i));
        }
        return new VertexIdInternalGeneralImpl(vertexLabel, subIds.toArray());
    }

    /**
     * A single-cardinality value replaces the vertex's value of the key. The key must have the
     * meta-properties given.
     */
    public <V> VertexProperty<V> setProperty(DsegVertexImpl vertex, String name, V value, Object... keyValues) {
        PropertyKeyInternal key = propertyKey(vertex.vertexLabel(), name);
        V converted = (V) key.convert(value);
        Map<PropertyKeyInternal, Object> properties = properties(key, keyValues);
        if (key.cardinality() == Cardinality.Single)
            Lists.newArrayList(relations(vertex, RelationType.Category.PropertyKey, Direction.OUT, name))
                 .forEach(property -> removeRelation((DsegRelationImpl) property));
        DsegVertexPropertyImpl<V> property = new DsegVertexPropertyImpl<>(vertex, key, localId(key), converted, true, properties);
        addedRelations.add(property);
        return property;
    }

    /**
     * The schema must have the edge label, connect the two vertices' labels with it and give it the keys of
     * the properties.
     */
    public Edge addEdge(DsegVertexImpl outVertex, String label, DsegVertexImpl inVertex, Object... keyValues) {
        EdgeLabelInternal edgeLabel = schema.edgeLabel(label);
        if (edgeLabel == null)
            throw new SchemaViolationException("Unknown edge label '%s'", label);
        outVertex.vertexLabel().checkAdjacency(edgeLabel, Direction.OUT, inVertex.vertexLabel());
        DsegEdgeImpl edge = new DsegEdgeImpl(edgeLabel, outVertex, inVertex, new LocalRelationIdStandardImpl(UUID.randomUUID()), true,
                                             properties(edgeLabel, keyValues));
        addedRelations.add(edge);
        return edge;
    }

    /**
     * The values of the keys of the relation type (an edge label's keys, a property key's meta-properties).
     */
    private static Map<PropertyKeyInternal, Object> properties(RelationType type, Object... keyValues) {
        ElementHelper.legalPropertyKeyValueArray(keyValues);
        Map<PropertyKeyInternal, Object> properties = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            PropertyKeyInternal key = propertyKey(type, (String) keyValues[i]);
            properties.put(key, key.convert(keyValues[i + 1]));
        }
        return properties;
    }

    /**
     * The schema must give the relation type the key.
     */
    public static PropertyKeyInternal propertyKey(RelationType type, String name) {
        PropertyKeyInternal key = type.propertyKey(name);
        if (key == null)
            throw new SchemaViolationException("Unknown property key '%s' of %s '%s'", name,
                                               type.category().isEdgeLabel() ? "edge label" : "property key", type.name());
        return key;
    }

    /**
     * Sets the value of a key of an edge or a vertex property, or removes it (null). A stored relation is
     * read as changed from then on (the stored one deleted, the changed one added), and commit writes only its
     * changed keys.
     */
    public void changeProperty(DsegRelationImpl relation, PropertyKeyInternal key, @Nullable Object value) {
        relation.setValueDirect(key, value);
        if (!relation.isNew()) {
            deletedRelations.put(relation.assignedId(), relation);
            addedRelations.remove(relation);
            addedRelations.add(relation);
        }
    }

    /**
     * A relation this transaction added is dropped, and a stored one that it changed; a stored one is deleted at
     * commit.
     */
    public void removeRelation(DsegRelationImpl relation) {
        addedRelations.remove(relation);
        if (!relation.isNew())
            deletedRelations.put(relation.assignedId(), relation);
    }

    /**
     * Removes the vertex's edges and properties, and the vertex itself.
     */
    public void removeVertex(DsegVertexImpl vertex) {
        Lists.newArrayList(relations(vertex, RelationType.Category.EdgeLabel, Direction.BOTH))
             .forEach(edge -> removeRelation((DsegRelationImpl) edge));
        Lists.newArrayList(relations(vertex, RelationType.Category.PropertyKey, Direction.OUT))
             .forEach(property -> removeRelation((DsegRelationImpl) property));
        DsegRelationImpl exists = existsProperty(vertex, false);
        if (!addedRelations.remove(exists))
            removeRelation(exists);
    }

    /**
     * The vertex's relations of the category, of the named types when names are given (unknown names
     * match nothing).
     */
    public Iterator<DsegRelation> relations(DsegVertex vertex, RelationType.Category category, Direction direction, String... names) {
        List<RelationType> types = new ArrayList<>();
        for (String name : names) {
            RelationType type = category.isPropertyKey() ? schema.propertyKey(name) : schema.edgeLabel(name);
            if (type != null)
                types.add(type);
        }
        if (names.length > 0 && types.isEmpty())
            return Collections.emptyIterator();
        return relations(vertex, category, direction, types);
    }

    private Iterator<DsegRelation> relations(DsegVertex vertex, RelationType.Category category, Direction direction,
                                             Collection<? extends RelationType> types) {
        return vertexQueryBuilderFactory.newQuery(vertex).category(category).direction(direction).types(types).relations(this);
    }

    /**
     * A new query of the graph's vertices.
     */
    public GraphQueryBuilder query() {
        return graphQueryBuilderFactory.newQuery();
    }

    /**
     * The vertex of the id, from the vertex cache; it may not exist.
     */
    @Override
    public DsegVertexImpl getVertex(VertexIdInternal vertexId) {
        return (DsegVertexImpl) vertexCache.get(vertexId, id -> new DsegVertexImpl(this, schema.vertexLabel(id.getVertexLabelId()), id));
    }

    /**
     * The existing vertices of the ids (vertices, id maps or their text forms); ids that are not
     * vertex ids are refused. Without ids, all vertices, by a scan of each vertex label.
     */
    public Iterator<Vertex> vertices(Object... vertexIds) {
        if (vertexIds.length == 0)
            return (Iterator) query().vertices(this);
        ElementIdMapper.verifyArgsMustBeEitherIdorElement(vertexIds);
        ElementIdMapper.VertexIdMapper mapper = new ElementIdMapper.VertexIdMapper(schema, false);
        List<Vertex> vertices = new ArrayList<>();
        for (Object vertexId : vertexIds) {
            VertexIdInternal id = mapper.apply(vertexId);
            Preconditions.checkArgument(id != null, "Unrecognized vertex id: %s", vertexId);
            DsegVertexImpl vertex = getVertex(id);
            if (relations(vertex, RelationType.Category.PropertyKey, Direction.OUT,
                          Collections.singletonList(schema.implicits().vertexExists())).hasNext())
                vertices.add(vertex);
        }
        return vertices.iterator();
    }

    /**
     * The existing edges of the ids (edges, id maps or their text forms), read from their
     * out-vertices; ids that are not edge ids are refused. Without ids, the out-edges of all vertices.
     */
    public Iterator<Edge> edges(Object... edgeIds) {
        if (edgeIds.length == 0)
            return (Iterator) Iterators.concat(Iterators.transform(vertices(),
                    vertex -> relations((DsegVertex) vertex, RelationType.Category.EdgeLabel, Direction.OUT)));
        ElementIdMapper.verifyArgsMustBeEitherIdorElement(edgeIds);
        ElementIdMapper.RelationIdMapper mapper = new ElementIdMapper.RelationIdMapper(schema, false);
        List<Edge> edges = new ArrayList<>();
        for (Object edgeId : edgeIds) {
            RelationId id = mapper.apply(edgeId);
            Preconditions.checkArgument(id instanceof EdgeIdInternalImpl, "Invalid edge id: %s", edgeId);
            relations(getVertex(id.getOutVertexId()), RelationType.Category.EdgeLabel, Direction.OUT,
                      Collections.singletonList(((EdgeIdInternalImpl) id).getType()))
                    .forEachRemaining(edge -> {
                        if (edge.assignedId().equals(id))
                            edges.add((Edge) edge);
                    });
        }
        return edges.iterator();
    }

    @Override
    public DsegRelation getRelation(DsegVertex vertex, AdjacencyListEntry entry) {
        DsegVertexImpl v = (DsegVertexImpl) vertex;
        if (entry.getRelationType().category().isPropertyKey())
            return new DsegVertexPropertyImpl<>(v, (PropertyKeyInternal) entry.getRelationType(), entry.getRelationId(),
                                                entry.getPropertyValue(), false, entry.getProperties());
        DsegVertexImpl other = getVertex(entry.getOtherVertexId());
        boolean out = entry.getDirection() == Direction.OUT;
        return new DsegEdgeImpl((EdgeLabelInternal) entry.getRelationType(), out ? v : other, out ? other : v, entry.getRelationId(), false,
                                entry.getProperties());
    }

    /**
     * Commits the schema's changes, then persists the added and deleted relations through the
     * adjacency store: a property at its vertex, an edge at both its vertices, each with the TTL of
     * its type (a property without one with its vertex label's). Of a stored relation that the
     * transaction changed, only the keys set are written and the keys removed deleted.
     */
    public void commit() {
        schema.commit();
        Map<VertexIdInternal, List<AdjacencyListEntry>> additions = new LinkedHashMap<>();
        Map<VertexIdInternal, List<AdjacencyListEntry>> deletions = new LinkedHashMap<>();
        Set<RelationId> changed = new HashSet<>();
        for (DsegRelation relation : addedRelations.getAll()) {
            DsegRelationImpl r = (DsegRelationImpl) relation;
            if (r.isNew()) {
                entries(additions, r, null);
            } else {
                changed.add(r.assignedId());
                entries(additions, r, r.changedKeys(true));
                entries(deletions, r, r.changedKeys(false));
            }
        }
        for (DsegRelation relation : deletedRelations.values()) {
            if (!changed.contains(relation.assignedId()))
                entries(deletions, relation, null);
        }
        Map<VertexIdInternal, Mutation> mutations = new LinkedHashMap<>();
        for (VertexIdInternal id : Sets.union(additions.keySet(), deletions.keySet()))
            mutations.put(id, new Mutation(new AdjacencyListEntriesStandardImpl(additions.getOrDefault(id, Collections.emptyList())),
                                           new AdjacencyListEntriesStandardImpl(deletions.getOrDefault(id, Collections.emptyList()))));
        if (!mutations.isEmpty())
            adjacencyListStore.persist(context, mutations);
    }

    /**
     * The relation's entries, restricted to some of its keys when they are given (none: no entries).
     */
    private static void entries(Map<VertexIdInternal, List<AdjacencyListEntry>> entries, DsegRelation relation,
                                @Nullable Set<PropertyKeyInternal> restrictTo) {
        if (restrictTo != null && restrictTo.isEmpty())
            return;
        Duration ttl = relation.getType().ttl().orElse(relation.getType().category().isPropertyKey()
                                                       ? relation.getVertex(0).vertexLabel().ttl().orElse(null) : null);
        for (int pos = 0; pos < (relation.getType().category().isEdgeLabel() ? 2 : 1); pos++)
            entries.computeIfAbsent(relation.getVertex(pos).assignedId(), id -> new ArrayList<>())
                   .add(restrictTo == null ? new AdjacencyListEntryImpl(relation, pos, ttl) : new AdjacencyListEntryImpl(relation, restrictTo, pos, ttl));
    }

    private static PropertyKeyInternal propertyKey(VertexLabelInternal vertexLabel, String name) {
        PropertyKeyInternal key = vertexLabel.propertyKey(name);
        if (key == null)
            throw new SchemaViolationException("Unknown property key '%s' of vertex label '%s'", name, vertexLabel.name());
        return key;
    }

    private static LocalRelationId localId(PropertyKeyInternal key) {
        return key.cardinality() == Cardinality.Single ? new LocalSinglePropertyIdImpl(key.id()) : new LocalRelationIdStandardImpl(UUID.randomUUID());
    }

    /**
     * The row that marks the vertex as existing, which label scans read.
     */
    private DsegVertexPropertyImpl<Boolean> existsProperty(DsegVertexImpl vertex, boolean isNew) {
        PropertyKeyInternal exists = schema.implicits().vertexExists();
        return new DsegVertexPropertyImpl<>(vertex, exists, localId(exists), true, isNew, Collections.emptyMap());
    }

    @Override
    public void close() throws Exception {
        vertexCache.close();
        autoClosableRegistry.close();
    }
}
