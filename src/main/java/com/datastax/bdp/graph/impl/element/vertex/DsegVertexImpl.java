/*
 * Represents one vertex of a transaction by its label and internal id, delegating every edge,
 * property and removal call to the transaction. Neighbours are found by taking the opposite end of
 * each edge, and for labels without a standard id the id keys are shown as extra properties built
 * from the id's sub-ids. Equality and hash rest only on the id.
 */
package com.datastax.bdp.graph.impl.element.vertex;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.DsegTransactionImpl;
import com.datastax.bdp.graph.impl.element.ElementIdMapper;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.DsegVertexPropertyImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalSinglePropertyIdImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.IdPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.ElementHelper;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * A vertex of a transaction, new or loaded by its id. Its properties and edges are read and changed
 * through the transaction; two vertices with the same id are equal.
 */
public class DsegVertexImpl implements DsegVertex, Vertex {

    /**
     * Every read and change of this vertex's relations goes through this transaction; relations
     * reach it through their vertex at position 0.
     */
    private final DsegTransactionImpl tx;
    private final VertexLabelInternal vertexLabel;
    private final VertexIdInternal id;

    public DsegVertexImpl(DsegTransactionImpl tx, VertexLabelInternal vertexLabel, VertexIdInternal id) {
        this.tx = tx;
        this.vertexLabel = vertexLabel;
        this.id = id;
    }

    public DsegTransactionImpl tx() {
        return tx;
    }

    /**
     * The id map of {@link ElementIdMapper#toId}, e.g. {label=person, community_id=12, member_id=3}.
     */
    @Override
    public Object id() {
        return ElementHelper.plainId(ElementIdMapper.toId(tx.schema(), id));
    }

    @Override
    public String label() {
        return vertexLabel.name();
    }

    @Override
    public Graph graph() {
        return tx.graph();
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return vertexLabel;
    }

    @Override
    public VertexIdInternal assignedId() {
        return id;
    }

    @Override
    public VertexIdInternal internalId() {
        // Returns the same id as assignedId.
        return id;
    }

    @Override
    public Edge addEdge(String label, Vertex inVertex, Object... keyValues) {
        // The in-vertex must be a DsegVertexImpl; any other Vertex implementation fails the cast
        // with ClassCastException.
        return tx.addEdge(this, label, (DsegVertexImpl) inVertex, keyValues);
    }

    /**
     * The key's cardinality in the schema decides whether the value replaces the vertex's value.
     */
    @Override
    public <V> VertexProperty<V> property(VertexProperty.Cardinality cardinality, String key, V value, Object... keyValues) {
        return tx.setProperty(this, key, value, keyValues);
    }

    @Override
    public Iterator<Edge> edges(Direction direction, String... edgeLabels) {
        // The raw cast relies on the transaction returning only edges for the EdgeLabel category.
        return (Iterator) tx.relations(this, RelationType.Category.EdgeLabel, direction, edgeLabels);
    }

    @Override
    public Iterator<Vertex> vertices(Direction direction, String... edgeLabels) {
        // Takes the end that is not this vertex: if this equals the vertex at position 0 it takes
        // position 1, else 0; for a self-loop this equals position 0, so the neighbour is this
        // vertex itself.
        return Iterators.transform(tx.relations(this, RelationType.Category.EdgeLabel, direction, edgeLabels),
                edge -> (Vertex) edge.getVertex(equals(edge.getVertex(0)) ? 1 : 0));
    }

    /**
     * A vertex of a label with its own id has the values of its id keys as properties (read from its id), besides
     * the stored ones.
     */
    @Override
    public <V> Iterator<VertexProperty<V>> properties(String... propertyKeys) {
        // Direction.OUT because a property's only vertex sits at position 0.
        Iterator<DsegRelation> stored = tx.relations(this, RelationType.Category.PropertyKey, Direction.OUT, propertyKeys);
        // With a standard id there are no id keys to add, so only stored properties are returned.
        if (vertexLabel.hasStandardId())
            return (Iterator) stored;
        // No names asks for every id key, the same as naming all of them.
        List<String> names = Arrays.asList(propertyKeys);
        List<DsegRelation> idProperties = new ArrayList<>();
        // Sub-ids are in the same order as idPropertyKeys, so index i pairs each key with its
        // value.
        Object[] subIds = id.getSubIds();
        int i = 0;
        for (IdPropertyKeyInternal key : vertexLabel.idPropertyKeys()) {
            // Each synthesized property is marked not new, has no meta-properties, and takes its
            // local id from the key's id, so it gets the same id on every call.
            if (names.isEmpty() || names.contains(key.name()))
                idProperties.add(new DsegVertexPropertyImpl<>(this, key, new LocalSinglePropertyIdImpl(key.id()), subIds[i], false,
                                                              Collections.emptyMap()));
            // The index advances for every key, filtered or not, keeping it aligned: with keys
            // community_id and member_id and names [member_id], index 0 is skipped and subIds[1]
            // is used.
            i++;
        }
        // Id-key properties come before the stored ones.
        return (Iterator) Iterators.concat(idProperties.iterator(), stored);
    }

    @Override
    public void remove() {
        tx.removeVertex(this);
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any DsegVertex with the same assigned id, whatever its label or transaction;
        // hashCode uses the same id.
        return o instanceof DsegVertex && id.equals(((DsegVertex) o).assignedId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return StringFactory.vertexString(this);
    }
}
