/*
 * Fluent builder for one vertex label, with every chained call forwarded to a single
 * VertexLabelImpl. Each entry method and each step method first calls the same-named method on
 * that impl. It then returns a step object, and the step's type limits which calls may come next,
 * for example partitionKey, then clusteringKey, then properties, then ttl, then ifNotExists, then
 * create. Step objects are made lazily and cached per VertexLabel, so the same instance comes back
 * each time. All steps share the one impl. Chains end in create, add or remove, which go straight
 * to the impl.
 */
package com.datastax.bdp.graph.api.schema;

public class VertexLabel {

    /**
     * Every step object is an inner class reached through this field, so each call in a chain acts
     * on the same VertexLabelImpl.
     */
    private final VertexLabelImpl impl;

    /**
     * Reached from IndexStep.search, it names the properties to index by, and then either removes
     * them or goes on to the key-type options.
     */
    public final class SearchStep {
        public RemoveStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getRemoveStep();
        }
        public KeyStep by(String propertyKey) {
            impl.by(propertyKey);
            return getKeyStep();
        }

        /**
         * by("a", "b", "c") calls impl.by with "a", then "b", then "c", and returns the KeyStep. A
         * call with one argument picks the single-argument overload, because Java prefers a
         * non-varargs match.
         */
        @SafeVarargs
        public final KeyStep by(String propertyKey, String... propertyKeys) {
            KeyStep succ = by(propertyKey);
            for (String elem : propertyKeys) {
                succ.by(elem);
            }
            return succ;
        }

        public RemoveStep properties() {
            impl.properties();
            return getRemoveStep();
        }
    }

    /**
     * Made on first use and reused after that. The same pattern holds for every step field below.
     */
    private SearchStep searchStep = null;

    private SearchStep getSearchStep() {
        if (searchStep == null) {
            searchStep = new SearchStep();
        }
        return searchStep;
    }

    /**
     * Reached after the properties of a search step are named. remove ends the chain.
     */
    public final class RemoveStep {
        public void remove() {
            impl.remove();
        }
    }

    private RemoveStep removeStep = null;

    private RemoveStep getRemoveStep() {
        if (removeStep == null) {
            removeStep = new RemoveStep();
        }
        return removeStep;
    }

    /**
     * Final step after ifNotExists, where only create is left.
     */
    public final class IfNotExistsStep {
        public void create() {
            impl.create();
        }
    }

    private IfNotExistsStep ifNotExistsStep = null;

    private IfNotExistsStep getIfNotExistsStep() {
        if (ifNotExistsStep == null) {
            ifNotExistsStep = new IfNotExistsStep();
        }
        return ifNotExistsStep;
    }

    /**
     * Reached from cache(). It names the edge labels or properties to cache, then leads to remove
     * or ttl.
     */
    public final class CacheStep {
        public EdgeStep bothE(String label) {
            impl.bothE(label);
            return getEdgeStep();
        }
        public EdgeStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getEdgeStep();
        }
        /**
         * The varargs overload is chosen for zero labels or two or more. A single label goes to
         * bothE(String).
         */
        public EdgeStep bothE(String... labels) {
            impl.bothE(labels);
            return getEdgeStep();
        }
        public EdgeStep properties() {
            impl.properties();
            return getEdgeStep();
        }
    }

    private CacheStep cacheStep = null;

    private CacheStep getCacheStep() {
        if (cacheStep == null) {
            cacheStep = new CacheStep();
        }
        return cacheStep;
    }

    /**
     * Reached after a ttl in seconds is set. It allows create directly or with ifNotExists first.
     */
    public final class TtlStep {
        public void create() {
            impl.create();
        }
        public IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
    }

    private TtlStep ttlStep = null;

    private TtlStep getTtlStep() {
        if (ttlStep == null) {
            ttlStep = new TtlStep();
        }
        return ttlStep;
    }

    /**
     * Reached after properties are named in a partition-key or clustering-key chain. From here
     * only ttl, create or ifNotExists remain.
     */
    public final class PropertyListStep {
        public TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }
        public void create() {
            impl.create();
        }
        public IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
    }

    private PropertyListStep propertyListStep = null;

    private PropertyListStep getPropertyListStep() {
        if (propertyListStep == null) {
            propertyListStep = new PropertyListStep();
        }
        return propertyListStep;
    }

    /**
     * Reached from index(name). It chooses the index kind (materialized, secondary or search), the
     * edge direction, or a property, and it can also remove the index.
     */
    public final class IndexStep {
        public void remove() {
            impl.remove();
        }
        public IndexPropertyStep inE(String label) {
            impl.inE(label);
            return getIndexPropertyStep();
        }
        public IndexPropertyStep outE(String label) {
            impl.outE(label);
            return getIndexPropertyStep();
        }
        public IndexPropertyStep bothE(String label) {
            impl.bothE(label);
            return getIndexPropertyStep();
        }
        public IndexPropertyStep materialized() {
            impl.materialized();
            return getIndexPropertyStep();
        }
        /**
         * Search indexes go to SearchStep instead of IndexPropertyStep, because they need property
         * lists and text options.
         */
        public SearchStep search() {
            impl.search();
            return getSearchStep();
        }
        public IndexPropertyStep property(String propertyKey) {
            impl.property(propertyKey);
            return getIndexPropertyStep();
        }
        public IndexPropertyStep secondary() {
            impl.secondary();
            return getIndexPropertyStep();
        }
        public IndexPropertyStep bothE(String... labels) {
            impl.bothE(labels);
            return getIndexPropertyStep();
        }
    }

    private IndexStep indexStep = null;

    private IndexStep getIndexStep() {
        if (indexStep == null) {
            indexStep = new IndexStep();
        }
        return indexStep;
    }

    /**
     * Shared last step for chains that end in add. Many steps lead here after ifNotExists or ttl.
     */
    public final class AddStep {
        public void add() {
            impl.add();
        }
    }

    private AddStep addStep = null;

    private AddStep getAddStep() {
        if (addStep == null) {
            addStep = new AddStep();
        }
        return addStep;
    }

    /**
     * It allows only by, so an index on an edge direction or property must name a key before it
     * can be added.
     */
    public final class IndexPropertyStep {
        public ByStep by(String propertyKey) {
            impl.by(propertyKey);
            return getByStep();
        }
    }

    private IndexPropertyStep indexPropertyStep = null;

    private IndexPropertyStep getIndexPropertyStep() {
        if (indexPropertyStep == null) {
            indexPropertyStep = new IndexPropertyStep();
        }
        return indexPropertyStep;
    }

    /**
     * Returned by the top-level properties calls. It allows add for an existing label, or the ttl,
     * ifNotExists and create path for a new one.
     */
    public final class PropertiesAddStep {
        public void add() {
            impl.add();
        }
        public TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }
        public void create() {
            impl.create();
        }
        public IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
    }

    private PropertiesAddStep propertiesAddStep = null;

    private PropertiesAddStep getPropertiesAddStep() {
        if (propertiesAddStep == null) {
            propertiesAddStep = new PropertiesAddStep();
        }
        return propertiesAddStep;
    }

    /**
     * Reached after cache targets are chosen. ttl here leads on to add.
     */
    public final class EdgeStep {
        public void remove() {
            impl.remove();
        }
        /**
         * The value is passed to the impl as given, in seconds.
         */
        public AddStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getAddStep();
        }
    }

    private EdgeStep edgeStep = null;

    private EdgeStep getEdgeStep() {
        if (edgeStep == null) {
            edgeStep = new EdgeStep();
        }
        return edgeStep;
    }

    /**
     * Reached from search-index by calls. It sets how the current key is indexed (text, string,
     * both, or with error bounds), adds more keys, or finishes.
     */
    public final class KeyStep {

        public TypeStep asText() {
            impl.asText();
            return getTypeStep();
        }
        public TypeStep asStringAndText() {
            impl.asStringAndText();
            return getTypeStep();
        }
        public TypeStep asString() {
            impl.asString();
            return getTypeStep();
        }
        /**
         * Both error values go to the impl unchanged, with no check on their range in this class.
         */
        public TypeStep withError(double maxDistErr, double distErrPct) {
            impl.withError(maxDistErr, distErrPct);
            return getTypeStep();
        }
        public void add() {
            impl.add();
        }
        public KeyStep by(String propertyKey) {
            impl.by(propertyKey);
            return getKeyStep();
        }

        /**
         * It works the same way as the varargs by in SearchStep. Each extra key goes through the
         * single-key by, so by("a", "b") makes two impl.by calls and returns this same cached
         * KeyStep.
         */
        @SafeVarargs
        public final KeyStep by(String propertyKey, String... propertyKeys) {
            KeyStep succ = by(propertyKey);
            for (String elem : propertyKeys) {
                succ.by(elem);
            }
            return succ;
        }

        /**
         * Returns AddStep, so ifNotExists here can only be followed by add.
         */
        public AddStep ifNotExists() {
            impl.ifNotExists();
            return getAddStep();
        }
    }

    private KeyStep keyStep = null;

    private KeyStep getKeyStep() {
        if (keyStep == null) {
            keyStep = new KeyStep();
        }
        return keyStep;
    }

    /**
     * Reached from partition(). An edge direction and label must be chosen before ByStep.
     */
    public final class PartitionStep {
        public ByStep inE(String label) {
            impl.inE(label);
            return getByStep();
        }
        public ByStep outE(String label) {
            impl.outE(label);
            return getByStep();
        }
    }

    private PartitionStep partitionStep = null;

    private PartitionStep getPartitionStep() {
        if (partitionStep == null) {
            partitionStep = new PartitionStep();
        }
        return partitionStep;
    }

    /**
     * Reached from partitionKey. It may go on to clustering keys, properties, ttl, or straight to
     * create.
     */
    public final class PartitionKeyStep {
        public PropertyListStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertyListStep();
        }
        /**
         * As with partitionKey, the first-plus-varargs form needs at least one column name at
         * compile time.
         */
        public ClusteringKeyStep clusteringKey(String first, String... properties) {
            impl.clusteringKey(first, properties);
            return getClusteringKeyStep();
        }
        public TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }
        public void create() {
            impl.create();
        }
        public IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
        public PropertyListStep properties() {
            impl.properties();
            return getPropertyListStep();
        }
    }

    private PartitionKeyStep partitionKeyStep = null;

    private PartitionKeyStep getPartitionKeyStep() {
        if (partitionKeyStep == null) {
            partitionKeyStep = new PartitionKeyStep();
        }
        return partitionKeyStep;
    }

    /**
     * Reached after a key type is set. It can add more keys with by, or end with add or
     * ifNotExists.
     */
    public final class TypeStep {
        public void add() {
            impl.add();
        }
        public AddStep ifNotExists() {
            impl.ifNotExists();
            return getAddStep();
        }
        public KeyStep by(String propertyKey) {
            impl.by(propertyKey);
            return getKeyStep();
        }

        /**
         * The first key returns KeyStep, and the rest are applied through KeyStep.by. The result
         * matches calling TypeStep.by once and KeyStep.by for each remaining key.
         */
        @SafeVarargs
        public final KeyStep by(String propertyKey, String... propertyKeys) {
            KeyStep succ = by(propertyKey);
            for (String elem : propertyKeys) {
                succ.by(elem);
            }
            return succ;
        }
    }

    private TypeStep typeStep = null;

    private TypeStep getTypeStep() {
        if (typeStep == null) {
            typeStep = new TypeStep();
        }
        return typeStep;
    }

    /**
     * Reached after partition or index-property chains. It ends with add, either directly or after
     * ifNotExists.
     */
    public final class ByStep {
        public void add() {
            impl.add();
        }
        public AddStep ifNotExists() {
            impl.ifNotExists();
            return getAddStep();
        }
    }

    private ByStep byStep = null;

    private ByStep getByStep() {
        if (byStep == null) {
            byStep = new ByStep();
        }
        return byStep;
    }

    /**
     * Reached after clusteringKey. It has the same options as PartitionKeyStep except another
     * clusteringKey.
     */
    public final class ClusteringKeyStep {
        public PropertyListStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getPropertyListStep();
        }
        public TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }
        public void create() {
            impl.create();
        }
        public IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
        public PropertyListStep properties() {
            impl.properties();
            return getPropertyListStep();
        }
    }

    private ClusteringKeyStep clusteringKeyStep = null;

    private ClusteringKeyStep getClusteringKeyStep() {
        if (clusteringKeyStep == null) {
            clusteringKeyStep = new ClusteringKeyStep();
        }
        return clusteringKeyStep;
    }

    /**
     * Builds its own VertexLabelImpl from the model schema and label name. SchemaImpl.vertexLabel
     * goes through a constructor of this shape.
     */
    public VertexLabel (com.datastax.bdp.graph.api.model.Schema schema, String name) {
        impl = new VertexLabelImpl(schema, name);
    }

    /**
     * Wraps an existing implementation, so the chained calls act on its state.
     */
    public VertexLabel(VertexLabelImpl implementation) {
        this.impl = implementation;
    }

    /**
     * The entry point for partition settings on an edge direction and label.
     */
    public PartitionStep partition() {
        impl.partition();
        return getPartitionStep();
    }

    /**
     * Returns the impl's answer directly and starts no chain.
     */
    public boolean exists() {
        return impl.exists();
    }

    public CacheStep cache() {
        impl.cache();
        return getCacheStep();
    }

    /**
     * The String-plus-varargs signature forces at least one property name. The no-argument
     * properties() is a separate overload.
     */
    public PropertiesAddStep properties(String first, String... properties) {
        impl.properties(first, properties);
        return getPropertiesAddStep();
    }

    public TtlStep ttl(int timeToLiveInSeconds) {
        impl.ttl(timeToLiveInSeconds);
        return getTtlStep();
    }

    public void create() {
        impl.create();
    }

    public String describe() {
        return impl.describe();
    }

    /**
     * Starts the creation chain for a new label, and at least one partition-key column is
     * required.
     */
    public PartitionKeyStep partitionKey(String first, String... properties) {
        impl.partitionKey(first, properties);
        return getPartitionKeyStep();
    }

    /**
     * The name goes to the impl first, and IndexStep then sets what kind of index it is.
     */
    public IndexStep index(String name) {
        impl.index(name);
        return getIndexStep();
    }

    public IfNotExistsStep ifNotExists() {
        impl.ifNotExists();
        return getIfNotExistsStep();
    }

    /**
     * Calls impl.properties() with no arguments and returns the same cached PropertiesAddStep as
     * the named-property overload.
     */
    public PropertiesAddStep properties() {
        impl.properties();
        return getPropertiesAddStep();
    }
}
