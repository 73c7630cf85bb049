/*
 * Public entry point for graph-schema operations, and it forwards every call unchanged to one
 * SchemaImpl. That SchemaImpl is either built from a model schema or handed in directly. Label and
 * key lookups return new builder objects bound to the same model, while clear, traversal and the
 * effective settings are read from or act on that model.
 */
package com.datastax.bdp.graph.api.schema;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

public class Schema {
    private final SchemaImpl impl;

    public Schema(com.datastax.bdp.graph.api.model.Schema model) {
        this.impl = new SchemaImpl(model);
    }

    /**
     * Lets a caller supply a ready SchemaImpl, so several facades can share one implementation and
     * its model.
     */
    public Schema(SchemaImpl implementation) {
        this.impl = implementation;
    }

    public String describe() {
        return impl.describe();
    }

    public Configuration config() {
        return impl.config();
    }

    public VertexLabel vertexLabel(String name) {
        return impl.vertexLabel(name);
    }

    public String getEffectiveSchemaMode() {
        return impl.getEffectiveSchemaMode();
    }

    public EdgeLabel edgeLabel(String name) {
        return impl.edgeLabel(name);
    }

    public boolean getEffectiveAllowScan() {
        return impl.getEffectiveAllowScan();
    }

    public void clear() {
        impl.clear();
    }

    public PropertyKey propertyKey(String name) {
        return impl.propertyKey(name);
    }

    public GraphTraversalSource traversal() {
        return impl.traversal();
    }
}
