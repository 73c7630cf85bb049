/*
 * Defines a property key as it appears inside an index: a reference to a source key plus the index
 * option applied to it. Building from a source key checks that the option fits the key's data
 * type. Building from another indexed key takes its option as is. The option is written to JSON
 * with a "type" name that selects the subtype on reading.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

public class IndexedPropertyKeyImpl extends PropertyKeyReference implements IndexedPropertyKeyInternal {

    /**
     * Jackson writes the subtype name ("geo", "text" or "default") in a "type" property and uses
     * it on reading to pick the class to build.
     */
    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = GeoIndexOptionsImpl.class, name = "geo"),
            @JsonSubTypes.Type(value = TextIndexOptionInternal.class, name = "text"),
            @JsonSubTypes.Type(value = IndexOptionInternal.Default.class, name = "default")
    })
    public IndexOptionInternal indexingOption;

    public IndexedPropertyKeyImpl() {
    }

    /**
     * Default.Standard is compatible with every value type, so the check in the delegated
     * constructor always passes here.
     */
    public IndexedPropertyKeyImpl(SchemaElementInternal parent, PropertyKeyInternal source) {
        this(parent, source, IndexOptionInternal.Default.Standard);
    }

    public IndexedPropertyKeyImpl(SchemaElementInternal parent, PropertyKeyInternal source,
                                  IndexOptionInternal option) {
        super(parent, source);
        // Example: a text option on a geometry key fails with IllegalArgumentException, because
        // Text requires isString() on the source's data type.
        Preconditions.checkArgument(option.isCompatibleWith(source.dataType()),
                "Indexing option [%s] is not compatible with data type [%s]", option,
                source.dataType());
        this.indexingOption = option;
    }

    /**
     * No compatibility check: the option is taken unchanged from the given indexed key.
     */
    public IndexedPropertyKeyImpl(SchemaElementInternal parent,
                                  IndexedPropertyKeyInternal indexedPropertyKey) {
        super(parent, indexedPropertyKey);
        this.indexingOption = indexedPropertyKey.getIndexOption();
    }

    @Override
    public IndexOptionInternal getIndexOption() {
        return indexingOption;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
