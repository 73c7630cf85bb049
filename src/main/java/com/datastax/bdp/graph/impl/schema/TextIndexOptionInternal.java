/*
 * Lists the three ways a search index can store a text key, each with a short label and the
 * schema-builder call that describes it. Each of the three checks matches exactly one constant, so
 * BOTH_INDEX_BIS reports false for the full-text and string checks.
 */
package com.datastax.bdp.graph.impl.schema;

/**
 * How a search index holds a text key: tokenized (full text), as a whole string, or both.
 */
public enum TextIndexOptionInternal implements IndexOptionInternal.Text {
    FULLTEXT_INDEX_BIS("fulltext", ".asText()"),
    STRING_INDEX_BIS("string", ".asString()"),
    BOTH_INDEX_BIS("both", ".asStringAndText()");

    private final String label;
    private final String description;

    TextIndexOptionInternal(String label, String description) {
        this.label = label;
        this.description = description;
    }

    @Override
    public boolean isFullTextIndex() {
        return this == FULLTEXT_INDEX_BIS;
    }

    @Override
    public boolean isStringIndex() {
        return this == STRING_INDEX_BIS;
    }

    @Override
    public boolean isBothIndex() {
        return this == BOTH_INDEX_BIS;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public boolean isLegacy() {
        // None of the three constants is legacy.
        return false;
    }

    @Override
    public String describe() {
        return description;
    }
}
