/*
 * Base for schema elements that carry a name. A new element's name must be non-empty and contain
 * no double quote, and a failing name throws IllegalArgumentException. A copied element takes the
 * source's name without checking it again. name() is final, so subclasses cannot change how the
 * name is read.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.regex.Pattern;

public abstract class NamedSchemaElement extends AbstractSchemaElement {

    @JsonProperty
    private String name;

    /**
     * One or more characters other than a double quote; matches() needs the whole name to fit, so
     * "" and a"b fail while person passes.
     */
    private static Pattern ELEMENT_NAME_REGEX = Pattern.compile("[^\"]+", Pattern.UNICODE_CHARACTER_CLASS);

    public NamedSchemaElement() {
    }

    public NamedSchemaElement(SchemaElementInternal parent, SchemaIdInternal id, String name) {
        super(parent, id);
        Preconditions.checkArgument(ELEMENT_NAME_REGEX.matcher(name).matches(),
                "Schema element name '%s' not contain double quotes ", name);
        this.name = name;
    }

    /**
     * The name is copied as is, with no pattern check.
     */
    public NamedSchemaElement(SchemaElementInternal parent, NamedSchemaElement clone) {
        super(parent, clone);
        this.name = clone.name;
    }

    public final String name() {
        return name;
    }
}
