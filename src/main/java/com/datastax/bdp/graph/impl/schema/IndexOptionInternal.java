/*
 * Models how a property is indexed: with no special option, as text, or as geo. Every option
 * reports exactly one kind through is(Type). asText and asGeo check that kind before casting.
 * isCompatibleWith limits the value types an option may be used with, and IndexedPropertyKeyImpl
 * checks it at construction. getDefault chooses the option for a new index from the index type,
 * the value type and whether the property is part of the id.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

public interface IndexOptionInternal extends VertexIndex.IndexOption {

    enum Type {
        NONE,
        TEXT,
        GEO
    }

    boolean is(Type type);

    /**
     * A wrong kind fails here with IllegalArgumentException from checkArgument, before the cast
     * could throw ClassCastException.
     */
    default Text asText() {
        Preconditions.checkArgument(is(Type.TEXT));
        return (Text) this;
    }

    default GeoInternal asGeo() {
        Preconditions.checkArgument(is(Type.GEO));
        return (GeoInternal) this;
    }

    boolean isCompatibleWith(ValueTypeInternal valueType);

    @Override
    default boolean isDescriptionSuppressed() {
        return false;
    }

    /**
     * Text options accept only value types that report themselves as strings.
     */
    interface Text extends IndexOptionInternal {

        @Override
        default boolean is(Type type) {
            return type == Type.TEXT;
        }

        boolean isFullTextIndex();

        boolean isStringIndex();

        boolean isBothIndex();

        String label();

        @Override
        default boolean isCompatibleWith(ValueTypeInternal valueType) {
            return valueType.isString();
        }

        boolean isLegacy();
    }

    /**
     * Geo options accept only geometry value types; both precision values may be null, as in
     * GeoIndexOptionsImpl.
     */
    interface GeoInternal extends IndexOptionInternal {

        @Override
        default boolean is(Type type) {
            return type == Type.GEO;
        }

        @Override
        default boolean isCompatibleWith(ValueTypeInternal valueType) {
            return valueType.isGeometry();
        }

        Double distErrPct();

        Double maxDistErr();
    }

    /**
     * The single option used when no text or geo option applies: it accepts any value type,
     * describes itself as an empty string, and has its description suppressed.
     */
    enum Default implements IndexOptionInternal {
        Standard;

        @Override
        public final boolean is(Type type) {
            return type == Type.NONE;
        }

        /**
         * Throws UnsupportedOperationException directly instead of the IllegalArgumentException
         * the default method would give.
         */
        @Override
        public Text asText() {
            throw new UnsupportedOperationException();
        }

        @Override
        public GeoInternal asGeo() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean isDescriptionSuppressed() {
            return true;
        }

        @Override
        public boolean isCompatibleWith(ValueTypeInternal valueType) {
            return true;
        }

        @Override
        public String describe() {
            return "";
        }

        @Override
        public String toString() {
            return "DEFAULT";
        }
    }

    /**
     * Example: a Search index on a string id property gets STRING_INDEX_BIS, and on a non-id
     * string property BOTH_INDEX_BIS. A Search index on a geometry gets geo options with no
     * precision set. Any other index type, or a Search index on another value type, gets
     * Default.Standard. The string check comes first, so a type that is both string and geometry
     * gets a text option.
     */
    static IndexOptionInternal getDefault(VertexIndex.Type indexType,
                                          ValueTypeInternal valueType,
                                          boolean isId) {

        if (indexType == VertexIndex.Type.Search && valueType.isString()) {
            /*
             * If an 'id' column is string type, we apply different indexing by default
             */
            return isId ? TextIndexOptionInternal.STRING_INDEX_BIS : TextIndexOptionInternal.BOTH_INDEX_BIS;
        } else if (indexType == VertexIndex.Type.Search && valueType.isGeometry()) {
            // ofDefault creates a new instance on each call.
            return GeoIndexOptionsImpl.ofDefault();
        } else {
            return Default.Standard;
        }
    }

}
