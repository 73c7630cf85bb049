/*
 * Keys cached adjacency lists of one vertex by vertex label id and raw vertex id bytes, in one of
 * three kinds: one edge label in one direction, all properties, or all edges. Each static factory
 * builds one kind, and only the single-edge kind sets the edge label id and direction. The nested
 * Serializer writes keys in a compact binary form for the OHC cache library and reads them back,
 * and serializedSize reports the exact byte count that serialize writes.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.cassandra.db.TypeSizes;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.commons.codec.binary.Hex;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.caffinitas.ohc.CacheSerializer;

public class AdjacencyListCacheKey {

    final int vertexLabelId;
    public final byte[] vertexId;
    /**
     * Set only for single-edge-label keys and null for the other two kinds; equals and hashCode
     * treat null like any other value.
     */
    final Integer edgeLabelId;
    final Direction direction;
    final KeyType keyType;

    /**
     * The byte codes are the serialized form, so fromByte must map each code back to the same
     * constant; an unknown byte fails with an AssertionError during deserialization.
     */
    private enum KeyType {
        SINGLE_EDGE_LABEL((byte)0),
        ALL_PROPERTIES((byte)1),
        ALL_EDGES((byte)2);

        private final byte code;

        KeyType(byte code) {
            this.code = code;
        }

        private static KeyType fromByte(byte code) {
            switch(code) {
                case 0: return SINGLE_EDGE_LABEL;
                case 1: return ALL_PROPERTIES;
                case 2: return ALL_EDGES;
                default:
                    throw new AssertionError("Bad serialized KeyType: " + code);
            }
        }
    }

    private AdjacencyListCacheKey(int vertexLabelId,
                                  byte[] vertexId,
                                  KeyType keyType,
                                  Integer edgeLabelId,
                                  Direction direction) {
        this.vertexLabelId = vertexLabelId;
        this.vertexId = vertexId;
        this.keyType = keyType;
        this.edgeLabelId = edgeLabelId;
        this.direction = direction;
    }

    /**
     * A single-edge key needs a non-null edgeLabelId, because the serializer unboxes it to write
     * an int.
     */
    public static AdjacencyListCacheKey createSingleEdgeKey(int vertexLabelId, ByteBuffer vertexId, Integer edgeLabelId, Direction direction) {
        return new AdjacencyListCacheKey(vertexLabelId, ByteBufferUtil.getArray(vertexId), KeyType.SINGLE_EDGE_LABEL, edgeLabelId, direction);
    }

    public static AdjacencyListCacheKey createAllPropertiesKey(int vertexLabelId, ByteBuffer vertexId) {
        return new AdjacencyListCacheKey(vertexLabelId, ByteBufferUtil.getArray(vertexId), KeyType.ALL_PROPERTIES, null, null);
    }

    public static AdjacencyListCacheKey createAllEdgesKey(int vertexLabelId, ByteBuffer vertexId) {
        return new AdjacencyListCacheKey(vertexLabelId, ByteBufferUtil.getArray(vertexId), KeyType.ALL_EDGES, null, null);
    }

    /**
     * Writes 0 for OUT, 1 for IN and 2 for any other direction; directionFromByte reads 2 back as
     * BOTH.
     */
    private byte directionByte() {
        if (direction == Direction.OUT) {
            return 0;
        } else if (direction == Direction.IN) {
            return 1;
        }
        return 2;
    }

    private static Direction directionFromByte(byte b) {
        if (b == 0) {
            return Direction.OUT;
        } else if (b == 1) {
            return Direction.IN;
        } else if (b == 2) {
            return Direction.BOTH;
        } else {
            throw new AssertionError("Unexpected direction byte: " + b);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AdjacencyListCacheKey that = (AdjacencyListCacheKey) o;

        if (vertexLabelId != that.vertexLabelId) return false;
        // Id bytes are compared by content, so two keys built from different buffers that hold the
        // same bytes are equal.
        if (!Arrays.equals(vertexId, that.vertexId)) return false;
        if (edgeLabelId != null ? !edgeLabelId.equals(that.edgeLabelId) : that.edgeLabelId != null) return false;
        if (direction != that.direction) return false;
        return keyType == that.keyType;
    }

    @Override
    public int hashCode() {
        int result = vertexLabelId;
        result = 31 * result + Arrays.hashCode(vertexId);
        result = 31 * result + (edgeLabelId != null ? edgeLabelId.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + keyType.hashCode();
        return result;
    }

    static class Serializer implements CacheSerializer<AdjacencyListCacheKey> {

        /**
         * One shared instance; the serializer keeps no state of its own.
         */
        static Serializer instance = new Serializer();

        @Override
        public void serialize(AdjacencyListCacheKey key, ByteBuffer buf) {
            buf.putInt(key.vertexLabelId);
            buf.putInt(key.vertexId.length);
            buf.put(key.vertexId);

            buf.put(key.keyType.code);
            if (key.keyType == KeyType.SINGLE_EDGE_LABEL) {
                buf.putInt(key.edgeLabelId);
                buf.put(key.directionByte());
            }
        }

        @Override
        public AdjacencyListCacheKey deserialize(ByteBuffer buf) {
            int vertexLabelId = buf.getInt();
            int vertexIdLength = buf.getInt();
            byte[] vertexId = new byte[vertexIdLength];
            buf.get(vertexId);

            KeyType keyType = KeyType.fromByte(buf.get());
            if (keyType == KeyType.SINGLE_EDGE_LABEL) {
                Integer edgeLabelId = buf.getInt();
                Direction direction = directionFromByte(buf.get());
                return new AdjacencyListCacheKey(vertexLabelId, vertexId, keyType, edgeLabelId, direction);
            }
            return new AdjacencyListCacheKey(vertexLabelId, vertexId, keyType, null, null);
        }

        @Override
        public int serializedSize(AdjacencyListCacheKey key) {
            return TypeSizes.sizeof(key.vertexLabelId) +
                    TypeSizes.sizeof(key.vertexId.length) +
                    key.vertexId.length +
                    1 + // keyType
                    (key.keyType == KeyType.SINGLE_EDGE_LABEL ? (TypeSizes.sizeof(key.edgeLabelId) + 1) : 0);
        }
    }

    @Override
    public String toString() {
        // The id bytes are printed as a hex string so that the key reads as text.
        return MoreObjects.toStringHelper(this)
                .add("vertexLabelId", vertexLabelId)
                .add("vertexId", Hex.encodeHexString(vertexId))
                .add("keyType", keyType)
                .add("edgeLabelId", edgeLabelId)
                .add("direction", direction)
                .toString();
    }
}
