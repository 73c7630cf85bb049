package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Objects;

/**
 * Base of the schema elements: the parent that owns it, its id and its state flags (not written).
 * Elements compare equal by id, so a reference equals the element it stands for.
 */
public abstract class AbstractSchemaElement implements SchemaElementInternal {

    /**
     * Given as id, it asks the parent's schema for a new one.
     */
    public static final SchemaIdInternal NEW_ID = new SchemaIdImpl(Integer.MIN_VALUE);

    /**
     * The schema of copies that belong to no schema yet.
     */
    public static final SchemaInternal DETACHED = new SchemaImpl();

    @JsonBackReference
    private SchemaElementInternal parent;

    @JsonProperty
    @JsonDeserialize(as = SchemaIdImpl.class)
    private SchemaIdInternal id;

    private boolean isNew;
    private boolean mutated;
    private boolean removed;

    protected AbstractSchemaElement() {
    }

    protected AbstractSchemaElement(SchemaElementInternal parent, SchemaIdInternal id) {
        this.parent = parent;
        this.id = id == NEW_ID ? parent.schema().newId(this) : id;
    }

    protected AbstractSchemaElement(SchemaElementInternal parent, AbstractSchemaElement clone) {
        this.parent = parent;
        this.id = clone.id;
        this.isNew = clone.isNew;
        this.mutated = clone.mutated;
        this.removed = clone.removed;
    }

    @Override
    public SchemaElementInternal parent() {
        return parent;
    }

    @Override
    public SchemaInternal schema() {
        return parent.schema();
    }

    @Override
    public SchemaIdInternal id() {
        return id;
    }

    @Override
    public void setMutated() {
        mutated = true;
        if (parent != null)
            parent.setMutated();
    }

    @Override
    public void reset() {
        isNew = false;
        mutated = false;
        removed = false;
    }

    public void setNew() {
        isNew = true;
    }

    public void setRemoved() {
        removed = true;
    }

    @Override
    public boolean isMutated() {
        return mutated;
    }

    @Override
    public boolean isNew() {
        return isNew;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof SchemaElementInternal && id != null
                && id.equals(((SchemaElementInternal) o).id()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
