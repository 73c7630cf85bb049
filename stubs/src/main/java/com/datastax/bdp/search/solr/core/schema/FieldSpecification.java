/*
 * Stand-in for the search engine's field specification (the search engine is not rebuilt here):
 * one field of a search core's schema.xml and the field type it takes.
 */
package com.datastax.bdp.search.solr.core.schema;

import java.util.Collections;
import java.util.Map;

import org.apache.solr.schema.FieldType;

public class FieldSpecification {
    final String name;
    final Class<? extends FieldType> type;
    final boolean dynamic, multiValued, docValues;
    final Map<String, String> extraTypeAttributes;
    final String typeName;

    private FieldSpecification(Builder builder) {
        name = builder.name;
        type = builder.type;
        dynamic = builder.dynamic;
        multiValued = builder.multiValued;
        docValues = builder.docValues;
        extraTypeAttributes = builder.extraTypeAttributes;
        typeName = builder.customTypeName != null ? builder.customTypeName : type.getSimpleName();
    }

    public static class Builder {
        private final String name;
        private Class<? extends FieldType> type;
        private boolean dynamic, multiValued, docValues;
        private Map<String, String> extraTypeAttributes = Collections.emptyMap();
        private String customTypeName;

        public Builder(String name) {
            this.name = name;
        }

        public Builder type(Class<? extends FieldType> type) {
            this.type = type;
            return this;
        }

        public Builder dynamic(boolean dynamic) {
            this.dynamic = dynamic;
            return this;
        }

        public Builder multiValued(boolean multiValued) {
            this.multiValued = multiValued;
            return this;
        }

        public Builder wantsDocValues(boolean docValues) {
            this.docValues = docValues;
            return this;
        }

        /**
         * Attributes of the field's type, e.g. a spatial type's settings.
         */
        public Builder extraTypeAttributes(Map<String, String> attributes) {
            this.extraTypeAttributes = attributes;
            return this;
        }

        /**
         * The field's type gets this name, instead of the simple name of its class.
         */
        public Builder customTypeName(String typeName) {
            this.customTypeName = typeName;
            return this;
        }

        /**
         * @throws IllegalStateException when no type is set
         */
        public FieldSpecification build() {
            if (type == null)
                throw new IllegalStateException("Field " + name + " has no type");
            return new FieldSpecification(this);
        }
    }
}
