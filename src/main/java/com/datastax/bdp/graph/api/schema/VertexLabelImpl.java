/*
 * Records a script chain for one vertex label and, depending on which part the chain chose,
 * applies it to the model schema as the label itself, a vertex, edge or property index, an edge
 * partition, or a cache setting. Calls such as index(), partition() and cache() switch the step,
 * later calls fill the fields that step reads, and create(), add() or remove() ends the chain:
 * create() builds the label alone, add() dispatches on the step, and remove() drops an index, some
 * keys of a vertex index, or a cache time. describe() reads a stored label back into script lines
 * of the same form, one statement per part.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.Named;
import com.datastax.bdp.graph.api.model.EdgeIndex;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.api.model.PropertyIndex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.impl.schema.CacheConfigImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyContainer;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.schema.VertexPartitionInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.tinkerpop.gremlin.structure.Direction;

import static com.datastax.bdp.graph.api.schema.SchemaImpl.NL;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.VERTEX_LABEL_PREFIX;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.quote;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.toCommaSeparatedList;

/**
 * Collects a vertex label's script chain, for the label itself or for one of its indices,
 * partitions or caches, and acts on create(), add() or remove().
 */
public class VertexLabelImpl {
    /**
     * Which part of the label the chain addresses; it starts at Label, and only index(),
     * partition() and cache() change it, the last of them winning.
     */
    private enum Step {Label, Index, Partition, Cache}

    private final com.datastax.bdp.graph.api.model.Schema schema;
    private final String name;
    private Step step = Step.Label;
    /**
     * Partition keys, clustering keys and properties all accumulate across calls in call order.
     */
    private final List<String> partitionKeys = new ArrayList<>();
    private final List<String> clusteringKeys = new ArrayList<>();
    /**
     * Label properties for create() and add(), or, on an index chain, the keys that remove() takes
     * out of a vertex index.
     */
    private final List<String> properties = new ArrayList<>();
    /**
     * Seconds; the label's time to live for create(), and the cache time for an add() on a cache
     * chain.
     */
    private Integer ttl;
    private boolean ifNotExists;

    /**
     * Index fields: edge labels set make an edge index, property() a property index, and otherwise
     * a vertex index of indexType.
     */
    private String indexName;
    private VertexIndex.Type indexType;
    private String indexedProperty;
    /**
     * Set together with direction by inE, outE or bothE, and read by edge indices, partitions and
     * edge caches.
     */
    private String[] edgeLabels;
    private Direction direction;
    /**
     * The keys of the index, each with how its index builder takes it.
     */
    private final Map<String, Consumer<VertexIndex.Builder>> byKeys = new LinkedHashMap<>();
    /**
     * Key of the latest by(); asText(), asString(), asStringAndText() and withError() re-register
     * that key with their own builder call.
     */
    private String lastKey;

    public VertexLabelImpl(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public void partitionKey(String first, String... properties) {
        partitionKeys.add(first);
        partitionKeys.addAll(Arrays.asList(properties));
    }

    public void clusteringKey(String first, String... properties) {
        clusteringKeys.add(first);
        clusteringKeys.addAll(Arrays.asList(properties));
    }

    public void properties(String first, String... properties) {
        this.properties.add(first);
        this.properties.addAll(Arrays.asList(properties));
    }

    /**
     * Accepts the bare properties() of cache().properties(); it records nothing, because a cache
     * chain without edge labels already selects the property cache.
     */
    public void properties() {
    }

    public void ttl(int timeToLiveInSeconds) {
        ttl = timeToLiveInSeconds;
    }

    public void ifNotExists() {
        ifNotExists = true;
    }

    public void index(String name) {
        step = Step.Index;
        indexName = name;
    }

    public void materialized() {
        indexType = VertexIndex.Type.Materialized;
    }

    public void secondary() {
        indexType = VertexIndex.Type.Secondary;
    }

    public void search() {
        indexType = VertexIndex.Type.Search;
    }

    public void property(String propertyKey) {
        indexedProperty = propertyKey;
    }

    /**
     * Each of these sets the direction and the edge labels in one step, replacing any earlier
     * choice.
     */
    public void inE(String label) {
        edges(Direction.IN, label);
    }

    public void outE(String label) {
        edges(Direction.OUT, label);
    }

    public void bothE(String label) {
        edges(Direction.BOTH, label);
    }

    /**
     * Several labels are only usable by a cache chain, as the index and partition paths accept
     * exactly one; a single-label call resolves to the overload above, and a bare bothE() lands
     * here with an empty array.
     */
    public void bothE(String... labels) {
        edges(Direction.BOTH, labels);
    }

    private void edges(Direction direction, String... labels) {
        this.direction = direction;
        this.edgeLabels = labels;
    }

    public void partition() {
        step = Step.Partition;
    }

    public void cache() {
        step = Step.Cache;
    }

    /**
     * A LinkedHashMap keeps first-insertion order, so a key given twice keeps its first place but
     * takes the latest builder call.
     */
    public void by(String propertyKey) {
        lastKey = propertyKey;
        byKeys.put(propertyKey, b -> b.byPropertyKey(propertyKey));
    }

    /**
     * For example by("name").asText().by("age") leaves name mapped to byPropertyKeyAsText with
     * FULLTEXT and age to a plain byPropertyKey, in that order.
     */
    public void asText() {
        String key = lastKey;
        byKeys.put(key, b -> b.byPropertyKeyAsText(key, VertexIndex.IndexOption.Text.FULLTEXT));
    }

    public void asString() {
        String key = lastKey;
        byKeys.put(key, b -> b.byPropertyKeyAsText(key, VertexIndex.IndexOption.Text.STRING));
    }

    public void asStringAndText() {
        String key = lastKey;
        byKeys.put(key, b -> b.byPropertyKeyAsStringAndText(key));
    }

    /**
     * The two spatial error values are passed on unchanged for the latest key.
     */
    public void withError(double maxDistErr, double distErrPct) {
        String key = lastKey;
        byKeys.put(key, b -> b.byPropertyKeyWithError(key, maxDistErr, distErrPct));
    }

    public boolean exists() {
        return schema.vertexLabel(name) != null;
    }

    public void create() {
        // checkState throws IllegalStateException once index(), partition() or cache() was called,
        // as those parts go through add().
        Preconditions.checkState(step == Step.Label, "Only a vertex label is created; its parts are added");
        if (ifNotExists && exists())
            return;
        VertexLabel.Builder builder = schema.buildVertexLabel(name);
        if (!partitionKeys.isEmpty())
            builder.partitionKey(partitionKeys.toArray(new String[0]));
        if (!clusteringKeys.isEmpty())
            builder.clusteringKey(clusteringKeys.toArray(new String[0]));
        if (ttl != null)
            builder.ttl(Duration.ofSeconds(ttl));
        VertexLabel vertexLabel = builder.add();
        // Properties are attached only after the label exists, in call order, through the label as
        // a PropertyKeyContainer.
        properties.forEach(((PropertyKeyContainer) vertexLabel)::addPropertyKey);
    }

    public void add() {
        VertexLabelInternal vertexLabel = existing();
        switch (step) {
            case Label:
                // On a label chain add() only attaches further properties; keys and ttl collected
                // in the chain are not applied.
                properties.forEach(vertexLabel::addPropertyKey);
                break;
            case Index:
                addIndex(vertexLabel);
                break;
            case Partition:
                // Exactly one edge label from inE, outE or bothE is required; with none,
                // edgeLabels is null and the check throws IllegalArgumentException.
                Preconditions.checkArgument(edgeLabels != null && edgeLabels.length == 1, "A partition is of one edge label");
                com.datastax.bdp.graph.api.model.VertexPartition.Builder partition = vertexLabel.buildPartition(edgeLabels[0], direction);
                // Passing on ifNotExists() makes the partition builder accept an existing
                // partition.
                if (ifNotExists)
                    partition.ifNotExists();
                partition.add();
                break;
            case Cache:
                // The cache time is the ttl() value in seconds; edge labels from bothE() and the
                // like choose an edge cache, none the property cache.
                setCacheTime(vertexLabel, Duration.ofSeconds(ttl));
                break;
        }
    }

    /**
     * Picks the index kind from what the chain set, with edge labels taking precedence over
     * property(); edge and property indices take only the key names of byKeys, so asText() and
     * similar options reach a vertex index alone.
     */
    private void addIndex(VertexLabelInternal vertexLabel) {
        if (edgeLabels != null) {
            Preconditions.checkArgument(edgeLabels.length == 1, "An edge index is of one edge label");
            EdgeIndex.Builder builder = vertexLabel.buildEdgeIndex(indexName, edgeLabels[0]).direction(direction);
            byKeys.keySet().forEach(builder::byPropertyKey);
            if (ifNotExists)
                builder.ifNotExists();
            builder.add();
        } else if (indexedProperty != null) {
            PropertyIndex.Builder builder = vertexLabel.buildPropertyIndex(indexName, indexedProperty);
            byKeys.keySet().forEach(builder::byMetaPropertyKey);
            if (ifNotExists)
                builder.ifNotExists();
            builder.add();
        } else {
            // Builder calls are replayed in byKeys order, and the type is whatever materialized(),
            // secondary() or search() set last, or null if none was called.
            VertexIndex.Builder builder = vertexLabel.buildVertexIndex(indexName).type(indexType);
            byKeys.values().forEach(by -> by.accept(builder));
            if (ifNotExists)
                builder.ifNotExists();
            builder.add();
        }
    }

    /**
     * Drops the index, or only the listed keys of a search index, or the cache setting.
     */
    public void remove() {
        VertexLabelInternal vertexLabel = existing();
        switch (step) {
            case Index:
                VertexIndexInternal vertexIndex = vertexLabel.vertexIndex(indexName);
                // With properties listed, only those keys leave the vertex index and the index
                // itself stays.
                if (vertexIndex != null && !properties.isEmpty()) {
                    properties.forEach(vertexIndex::removePropertyKey);
                } else if (vertexIndex != null) {
                    vertexIndex.remove();
                } else if (vertexLabel.edgeIndex(indexName) != null) {
                    ((EdgeIndexInternal) vertexLabel.edgeIndex(indexName)).remove();
                } else {
                    // The name is looked up as a vertex index, then an edge index, then a property
                    // index; one found in none throws IllegalArgumentException.
                    Preconditions.checkArgument(vertexLabel.propertyIndex(indexName) != null, "Index '%s' does not exist on '%s'", indexName, name);
                    ((PropertyIndexInternal) vertexLabel.propertyIndex(indexName)).remove();
                }
                break;
            case Cache:
                // Removing a cache sets its time to zero, with the same property or edge-label
                // choice as add() makes.
                setCacheTime(vertexLabel, Duration.ZERO);
                break;
            default:
                // Label and Partition chains have no remove path.
                throw new IllegalStateException("Nothing to remove");
        }
    }

    private void setCacheTime(VertexLabelInternal vertexLabel, Duration cacheTime) {
        if (edgeLabels != null)
            vertexLabel.setEdgeCacheTime(cacheTime, edgeLabels);
        else
            vertexLabel.setPropertyCacheTime(cacheTime);
    }

    /**
     * The script of the label, then of its indices, partitions and caches, one statement a line.
     */
    public String describe() {
        VertexLabelInternal vertexLabel = existing();
        String prefix = VERTEX_LABEL_PREFIX + quote(name) + ")";
        List<String> lines = new ArrayList<>();
        StringBuilder label = new StringBuilder(prefix);
        // Id key names, kept out of properties() below because partitionKey() and clusteringKey()
        // already name those keys.
        Set<String> idKeys = vertexLabel.idPropertyKeys().stream().map(Named::name).collect(Collectors.toSet());
        // A standard id writes no key parts; otherwise partitionKey() is always written and
        // clusteringKey() only when clustering keys exist.
        if (!vertexLabel.hasStandardId()) {
            label.append(".partitionKey(").append(idKeys(vertexLabel, IdPropertyKey.Type.Partition)).append(')');
            String clustering = idKeys(vertexLabel, IdPropertyKey.Type.Clustering);
            if (!clustering.isEmpty())
                label.append(".clusteringKey(").append(clustering).append(')');
        }
        // An empty list of remaining properties writes no properties() part at all.
        String labelProperties = toCommaSeparatedList(vertexLabel.propertyKeys().stream().filter(p -> !idKeys.contains(p.name())));
        if (!labelProperties.isEmpty())
            label.append(".properties(").append(labelProperties).append(')');
        vertexLabel.ttl().map(Duration::getSeconds).ifPresent(s -> label.append(".ttl(").append(s).append(')'));
        lines.add(label.append(".create()").toString());
        // Vertex, edge and property indices, partitions and caches follow the create() line, each
        // as its own add() statement on the same prefix.
        for (VertexIndexInternal index : vertexLabel.vertexIndices()) {
            // The lower-cased index type gives materialized(), secondary() or search(), the
            // setters that chose it.
            lines.add(prefix + ".index(" + quote(index) + ")." + index.getType().name().toLowerCase() + "()"
                    + byKeys(index.propertyKeys().stream()) + ".add()");
        }
        for (EdgeIndexInternal index : vertexLabel.edgeIndices()) {
            // The edge index direction maps back to inE, outE or bothE with its one edge label, as
            // addIndex requires.
            lines.add(prefix + ".index(" + quote(index) + ")." + edges(index.direction()) + "(" + quote(index.edgeLabel()) + ")"
                    + byKeys(index.propertyKeys().stream()) + ".add()");
        }
        for (PropertyIndexInternal index : vertexLabel.propertyIndices()) {
            lines.add(prefix + ".index(" + quote(index) + ").property(" + quote(index.propertyKey()) + ")"
                    + byKeys(index.propertyKeys().stream()) + ".add()");
        }
        for (VertexPartitionInternal partition : vertexLabel.partitions()) {
            lines.add(prefix + ".partition()." + edges(partition.direction()) + "(" + quote(partition.edgeLabel()) + ").add()");
        }
        for (CacheConfigImpl cache : vertexLabel.cacheConfigs()) {
            // Property caches write properties(), typed edge caches bothE with their label, others
            // a bare bothE(); the seconds go into ttl(), which add() reads back as the cache time.
            String what = cache.isPropertyCache() ? "properties()" : cache.isTypedCache() ? "bothE(" + quote(cache.edgeLabel()) + ")" : "bothE()";
            lines.add(prefix + ".cache()." + what + ".ttl(" + cache.cacheTime().getSeconds() + ").add()");
        }
        // Lines are joined with NL, with none after the last statement.
        return String.join(NL, lines);
    }

    private static String idKeys(VertexLabelInternal vertexLabel, IdPropertyKey.Type type) {
        return toCommaSeparatedList(vertexLabel.idPropertyKeys().stream().filter(k -> k.getType() == type));
    }

    private static String byKeys(Stream<? extends IndexedPropertyKeyInternal> keys) {
        // Each key gives a by() part followed by its index option's own text, unless that option
        // suppresses its description.
        return keys.map(k -> ".by(" + quote(k) + ")" + (k.getIndexOption().isDescriptionSuppressed() ? "" : k.getIndexOption().describe()))
                .collect(Collectors.joining());
    }

    private static String edges(Direction direction) {
        // Anything but OUT or IN, which in TinkerPop's Direction is BOTH, is written as bothE.
        return direction == Direction.OUT ? "outE" : direction == Direction.IN ? "inE" : "bothE";
    }

    /**
     * Throws IllegalArgumentException when the label is missing; otherwise the label is used as a
     * VertexLabelInternal.
     */
    private VertexLabelInternal existing() {
        VertexLabelInternal vertexLabel = (VertexLabelInternal) schema.vertexLabel(name);
        Preconditions.checkArgument(vertexLabel != null, "Vertex label '%s' does not exist", name);
        return vertexLabel;
    }
}
