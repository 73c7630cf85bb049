/*
 * Turns a model schema into the builders for vertex labels, edge labels and property keys, and
 * renders the whole schema as text. Each builder is created fresh on every lookup, bound to the
 * shared model and the given name. describe assembles its output from the property-key, edge-label
 * and vertex-label describers in a fixed order. The static helpers quote names and join them into
 * the list syntax that the text uses.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.Named;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

public class SchemaImpl {
    /**
     * QM and NL are the double quote and newline used to build the text. The prefixes spell out
     * the start of each schema call, such as schema.vertexLabel(, ahead of a quoted name.
     */
    public static final String QM = "\"";
    public static final String NL = "\n";
    private static final String SCHEMA_PREFIX = "schema.";
    public static final String EDGE_LABEL_PREFIX = SCHEMA_PREFIX + "edgeLabel(";
    public static final String PROPERTY_KEY_PREFIX = SCHEMA_PREFIX + "propertyKey(";
    public static final String VERTEX_LABEL_PREFIX = SCHEMA_PREFIX + "vertexLabel(";

    /**
     * The one model that every builder and describe call reads from.
     */
    private final com.datastax.bdp.graph.api.model.Schema model;

    public SchemaImpl(com.datastax.bdp.graph.api.model.Schema model) {
        this.model = model;
    }

    VertexLabel vertexLabel(String name) {
        return new VertexLabel(model, name);
    }

    EdgeLabel edgeLabel(String name) {
        return new EdgeLabel(model, name);
    }

    PropertyKey propertyKey(String name) {
        return new PropertyKey(model, name);
    }

    /**
     * Output order is property-key core definitions, then meta-properties, then edge labels, then
     * vertex labels, then edge connections, one entry per line. Vertex labels come after every key
     * and edge label, and connections come last. Standard id keys are left out of both
     * property-key sections. A model with nothing in it yields the empty string.
     */
    String describe() {
        Stream<String> propertyKeys = model.propertyKeys()
                .stream()
                .filter(it -> !model.isStandardIdKey(it))
                .map(it -> new PropertyKeyImpl(model, it.name()).describeCoreDefinition());
        // Keys with no meta-properties describe as null, and this filter drops them so they add no
        // line.
        Stream<String> metaProperties = model.propertyKeys()
                .stream()
                .filter(it -> !model.isStandardIdKey(it))
                .map(it -> new PropertyKeyImpl(model, it.name()).describeMetaProperties())
                .filter(p -> p != null);
        Stream<String> edgeLabels = model.edgeLabels()
                .stream()
                .map(it -> new EdgeLabelImpl(model, it.name()).describeEdgeLabel());
        Stream<String> vertexLabels = model.vertexLabels()
                .stream()
                .map(it -> vertexLabel(it.name()).describe());
        Stream<String> connections = model.edgeLabels()
                .stream()
                .map(it -> new EdgeLabelImpl(model, it.name()).describeConnections());
        return Stream
                .concat(
                        Stream.concat(
                                Stream.concat(
                                        Stream.concat(propertyKeys, metaProperties),
                                        edgeLabels),
                                vertexLabels),
                        connections)
                .collect(Collectors.joining(NL));
    }

    void clear() {
        model.clear();
    }

    GraphTraversalSource traversal() {
        return model.traversal();
    }

    Configuration config() {
        return new Configuration(model.configuration());
    }

    String getEffectiveSchemaMode() {
        return model.getEffectiveSchemaMode();
    }

    boolean getEffectiveAllowScan() {
        return model.getEffectiveAllowScan();
    }

    /**
     * For two elements named a and b this returns "a", "b", each quoted and separated by a comma
     * and a space. An empty stream gives "".
     */
    public static String toCommaSeparatedList(Stream<? extends Named> schemaElements) {
        return schemaElements
                .map(element -> quote(element))
                .collect(Collectors.joining(", "));
    }

    public static String quote(Named schemaElement) {
        return quote(schemaElement.name());
    }

    /**
     * Wraps the name in double quotes as it stands, so age becomes "age".
     */
    public static String quote(String name) {
        return QM + name + QM;
    }
}
