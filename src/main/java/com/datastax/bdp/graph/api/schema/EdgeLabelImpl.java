/*
 * Records the calls of a schema script chain for one edge label, such as multiple(), properties(),
 * ttl() and connection(), and applies them to the model schema only when the chain ends. create()
 * builds a new label through the schema's builder, add() extends a label that already exists, and
 * both then attach the property keys and record each connection as an OUT adjacency on the
 * out-vertex label. The describe methods work the other way, reading a stored label back into
 * script statements of the same shape.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyContainer;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;

import static com.datastax.bdp.graph.api.schema.SchemaImpl.EDGE_LABEL_PREFIX;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.quote;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.toCommaSeparatedList;

/**
 * Collects an edge label's script chain and acts on create() or add().
 */
public class EdgeLabelImpl {
    private final com.datastax.bdp.graph.api.model.Schema schema;
    private final String name;
    /**
     * Null until single() or multiple() is called, in which case create() leaves cardinality to
     * the builder.
     */
    private Cardinality cardinality;
    /**
     * Seconds, as given to ttl(int); null means the chain set no time to live.
     */
    private Integer ttl;
    private boolean ifNotExists;
    private final List<String> properties = new ArrayList<>();
    /**
     * Each entry is a pair of out-vertex label and in-vertex label names, kept in call order.
     */
    private final List<String[]> connections = new ArrayList<>();

    public EdgeLabelImpl(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public void single() {
        cardinality = Cardinality.Single;
    }

    public void multiple() {
        cardinality = Cardinality.Multiple;
    }

    /**
     * Appends, so repeated properties() calls accumulate and names are kept in the order given.
     */
    public void properties(String first, String... properties) {
        this.properties.add(first);
        this.properties.addAll(Arrays.asList(properties));
    }

    public void ttl(int timeToLiveInSeconds) {
        ttl = timeToLiveInSeconds;
    }

    public void connection(String outV, String inV) {
        connections.add(new String[]{outV, inV});
    }

    public void ifNotExists() {
        ifNotExists = true;
    }

    /**
     * With ifNotExists() and an existing label this returns at once, so the chain's properties and
     * connections are not applied either.
     */
    public void create() {
        if (ifNotExists && exists())
            return;
        com.datastax.bdp.graph.api.model.EdgeLabel.Builder builder = schema.buildEdgeLabel(name);
        if (cardinality != null)
            builder.cardinality(cardinality);
        if (ttl != null)
            builder.ttl(Duration.ofSeconds(ttl));
        addTo(builder.add());
    }

    /**
     * Adds the properties and connections to an existing label.
     */
    public void add() {
        com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel = schema.edgeLabel(name);
        Preconditions.checkArgument(edgeLabel != null, "Edge label '%s' does not exist", name);
        addTo(edgeLabel);
    }

    /**
     * Property names are attached through the label as a PropertyKeyContainer; each connection
     * then becomes an adjacency of its out label toward the in label, in call order, so a missing
     * out label throws IllegalArgumentException after earlier connections were already added.
     */
    private void addTo(com.datastax.bdp.graph.api.model.EdgeLabel edgeLabel) {
        properties.forEach(((PropertyKeyContainer) edgeLabel)::addPropertyKey);
        for (String[] connection : connections) {
            VertexLabel outV = schema.vertexLabel(connection[0]);
            Preconditions.checkArgument(outV != null, "Vertex label '%s' does not exist", connection[0]);
            outV.addAdjacency(name, Direction.OUT, connection[1]);
        }
    }

    public boolean exists() {
        return schema.edgeLabel(name) != null;
    }

    public String describe() {
        String connections = describeConnections();
        // describeConnections returns an empty string for a label that connects nothing, and only
        // then is the second line left out.
        return describeEdgeLabel() + (connections.isEmpty() ? "" : SchemaImpl.NL + connections);
    }

    /**
     * For example schema.edgeLabel("knows").multiple().properties("since").create().
     */
    public String describeEdgeLabel() {
        EdgeLabelInternal edgeLabel = existing();
        StringBuilder script = new StringBuilder(EDGE_LABEL_PREFIX).append(quote(name)).append(").")
                .append(edgeLabel.cardinality().name().toLowerCase()).append("()");
        if (!edgeLabel.propertyKeys().isEmpty())
            script.append(".properties(").append(toCommaSeparatedList(edgeLabel.propertyKeys().stream())).append(')');
        // A ttl is written in whole seconds, the unit ttl(int) takes; a label without one adds
        // nothing here.
        edgeLabel.ttl().map(Duration::getSeconds).ifPresent(s -> script.append(".ttl(").append(s).append(')'));
        return script.append(".create()").toString();
    }

    /**
     * For example schema.edgeLabel("knows").connection("person", "person").add(); empty for a label
     * that connects nothing.
     */
    public String describeConnections() {
        // Called only for its check, so an unknown label throws instead of describing as empty.
        existing();
        List<String> connections = new ArrayList<>();
        for (VertexLabel vertexLabel : schema.vertexLabels()) {
            for (AdjacencyInternal adjacency : ((VertexLabelInternal) vertexLabel).adjacencies()) {
                // Only OUT adjacencies are read, the side that addTo records, scanning every
                // vertex label for those of this edge label.
                if (adjacency.direction() == Direction.OUT && adjacency.edgeLabel().name().equals(name))
                    connections.add(".connection(" + quote(vertexLabel) + ", " + quote(adjacency.otherLabel()) + ")");
            }
        }
        // For example, OUT adjacencies from person to person and from person to software give one
        // statement with two connection() calls followed by a single add().
        return connections.isEmpty() ? "" : EDGE_LABEL_PREFIX + quote(name) + ")" + connections.stream().collect(Collectors.joining()) + ".add()";
    }

    /**
     * Throws IllegalArgumentException when the label is missing; otherwise the label is used as an
     * EdgeLabelInternal.
     */
    private EdgeLabelInternal existing() {
        EdgeLabelInternal edgeLabel = (EdgeLabelInternal) schema.edgeLabel(name);
        Preconditions.checkArgument(edgeLabel != null, "Edge label '%s' does not exist", name);
        return edgeLabel;
    }
}
