/*
 * Models an edge as a relation whose type is its edge label, holding both ends, with position 0
 * the out-vertex and 1 the in-vertex. Its transaction and schema come through the out-vertex, and
 * its identity is an EdgeIdInternalImpl built from the out-vertex id, label, local UUID and
 * in-vertex id, which DsegRelationImpl uses for equals and hashCode.
 */
package com.datastax.bdp.graph.impl.element.relation;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.element.ElementIdMapper;
import com.datastax.bdp.graph.impl.element.relation.id.external.EdgeIdInternalImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.RelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.tinkerpop.ElementHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * An edge from its out-vertex to its in-vertex, with the values of its label's property keys that it has.
 */
public class DsegEdgeImpl extends DsegRelationImpl implements Edge {

    private final DsegVertexImpl outVertex;
    private final DsegVertexImpl inVertex;

    public DsegEdgeImpl(EdgeLabelInternal edgeLabel, DsegVertexImpl outVertex, DsegVertexImpl inVertex, LocalRelationId localId,
                        boolean isNew, Map<PropertyKeyInternal, Object> properties) {
        // The parent copies the properties map, so later changes to the caller's map do not reach
        // the edge.
        super(edgeLabel, localId, isNew, properties);
        this.outVertex = outVertex;
        this.inVertex = inVertex;
    }

    @Override
    public DsegVertex getVertex(int pos) {
        // Any position other than 0 gives the in-vertex, e.g. 1 or 2 both return inVertex;
        // EdgeDirection.fromPosition rejects anything but 0 and 1.
        return pos == 0 ? outVertex : inVertex;
    }

    @Override
    public RelationId assignedId() {
        // The cast holds because the constructor takes an EdgeLabelInternal; a new id object is
        // built on each call, so equality rests on its fields.
        return new EdgeIdInternalImpl(outVertex.assignedId(), (EdgeLabelInternal) type, localId.asUUID(), inVertex.assignedId());
    }

    /**
     * The id map of {@link ElementIdMapper#toId}: label, out-vertex, in-vertex and local id.
     */
    @Override
    public Object id() {
        // Passes the in-vertex id where a vertex property passes null, which is what separates
        // edge ids from property ids here.
        return ElementHelper.plainId(ElementIdMapper.toId(tx().schema(), outVertex.assignedId(), type, localId, inVertex.assignedId()));
    }

    @Override
    public String label() {
        return type.name();
    }

    @Override
    public Graph graph() {
        return tx().graph();
    }

    @Override
    public Iterator<Vertex> vertices(Direction direction) {
        // OUT and IN yield one vertex; BOTH yields out then in, so a self-loop gives the same
        // vertex twice.
        switch (direction) {
            case OUT:
                return Collections.singletonList((Vertex) outVertex).iterator();
            case IN:
                return Collections.singletonList((Vertex) inVertex).iterator();
            default:
                return Arrays.asList((Vertex) outVertex, inVertex).iterator();
        }
    }

    @Override
    public String toString() {
        return StringFactory.edgeString(this);
    }
}
