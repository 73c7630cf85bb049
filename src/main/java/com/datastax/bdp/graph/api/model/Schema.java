package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.model.config.GraphConfig;

import java.util.Collection;

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversalSource;

/**
 * The Schema is a central access point of the graph schema API.
 * It provides access to the existing property keys, vertex labels and edge labels, as well as builders to create new ones.
 *
 * The Schema also exposes its configuration {@link #configuration} and a traversal source {@link #traversal}.
 */
public interface Schema {

	/**
	 * Modes a schema can report through mode(). Default is a separate constant, not an alias for
	 * Development or Production.
	 */
	public enum Mode {
		Development,
		Production,
		Default;
	}

	/**
	 * Gets the property key with the given name.
	 *
	 * @param name The name of the property key.
	 */
	PropertyKey propertyKey(String name);

	/**
	 * Gets the vertex label with the given name.
	 *
	 * @param name The name of the vertex label.
	 */
	VertexLabel vertexLabel(String name);

	/**
	 * Gets the edge label with the given name.
	 *
	 * @param name The name of the edge label.
	 */
	EdgeLabel edgeLabel(String name);

	/**
	 * Returns a collection of all vertex labels.
	 */
	Collection<? extends VertexLabel> vertexLabels();

	/**
	 * Returns a collection of all edge labels.
	 */
	Collection<? extends EdgeLabel> edgeLabels();

	/**
	 * Returns a collection of all property keys.
	 */
    Collection<? extends PropertyKey> propertyKeys();

	Mode mode();

	/**
	 * The two overloads differ only in how the value type is given: as a ValueType constant or as
	 * a Java class.
	 */
	PropertyKey.Builder buildPropertyKey(String name, ValueType valueType);

	PropertyKey.Builder buildPropertyKey(String name, Class<?> clazz);

	VertexLabel.Builder buildVertexLabel(String name);

	EdgeLabel.Builder buildEdgeLabel(String name);

    void clear();

    /**
     * The traversal source belongs to this schema, next to its configuration().
     */
    GraphTraversalSource traversal();

    GraphConfig configuration();

    /**
     * Returns the schema mode in effect.
     *
     * @return the effective schema mode
     */
    String getEffectiveSchemaMode();

    /**
     * Specifies if scans are allowed in effect.
     *
     * @return true, if scans are allowed
     */
    boolean getEffectiveAllowScan();

    /**
     * Specifies if the key is a standard id key.
     *
     * @param key key to be verified
     * @return whether this key is standard
     */
    boolean isStandardIdKey(PropertyKey key);
}
