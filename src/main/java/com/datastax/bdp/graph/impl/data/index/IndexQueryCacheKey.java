/*
 * Identifies a cached index query result either by a SimpleWithinQueryInfo or by a query string,
 * never both and never neither. The nested Serializer writes a key as bytes led by a flag byte
 * whose lowest bit tells the two forms apart, and reads it back. Equality and hashing cover both
 * fields, so either form works as a key.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.caffinitas.ohc.CacheSerializer;

public class IndexQueryCacheKey
{
    private final SimpleWithinQueryInfo qi;

    private final String queryString;

    public IndexQueryCacheKey(String queryString)
    {
        this(null, queryString);
    }

    public IndexQueryCacheKey(SimpleWithinQueryInfo qi)
    {
        this(qi, null);
    }

    private IndexQueryCacheKey(SimpleWithinQueryInfo qi, String queryString)
    {
        this.qi = qi;
        this.queryString = queryString;

        // The XOR rejects a key with both fields set or both null; the serializer depends on
        // exactly one of them being present.
        Preconditions.checkArgument(null != this.qi ^ null != this.queryString);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Because of the getClass comparison, a subclass instance never equals this class, and
        // equality of qi depends on SimpleWithinQueryInfo.equals.
        if (o == null || getClass() != o.getClass()) return false;
        IndexQueryCacheKey that = (IndexQueryCacheKey) o;
        return Objects.equals(qi, that.qi) &&
                Objects.equals(queryString, that.queryString);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(qi, queryString);
    }

    public static class Serializer implements CacheSerializer<IndexQueryCacheKey>
    {
        public static final Serializer INSTANCE = new Serializer();

        /**
         * Bit 0x01 marks the string form. The other three bits are set only in the within form,
         * which never sets 0x01.
         */
        private static final byte QUERY_STRING_FLAG = 0x00000001;
        private static final byte WITHIN_RANGE_FLAG = 0x00000002;
        private static final byte WITHIN_UPPERBOUND_FLAG = 0x00000004;
        private static final byte WITHIN_INCLUSIVE_FLAG = 0x00000008;

        @Override
        public void serialize(IndexQueryCacheKey ik, ByteBuffer buf)
        {
            if (null != ik.qi)
            {
                Preconditions.checkState(null == ik.queryString);
                serializeSimpleWithinQueryInfo(ik.qi, buf);

            }
            else
            {
                Preconditions.checkState(null == ik.qi);
                serializeString(ik.queryString, buf);
            }
        }

        @Override
        public IndexQueryCacheKey deserialize(ByteBuffer buf)
        {
            byte keyInfoByte = buf.get();
            // The flag byte picks the form: 0x01 reads a string, while 0x06, for example, reads a
            // within key that is a range with an upper bound and is not inclusive.
            if ((keyInfoByte & QUERY_STRING_FLAG) == 0)
                return deserializeSimpleWithinQueryInfo(keyInfoByte, buf);
            else
                return deserializeQueryString(keyInfoByte, buf);
        }

        @Override
        public int serializedSize(IndexQueryCacheKey ik)
        {
            if (null != ik.qi) return getSerializedSimpleWithinQueryInfoSize(ik.qi);
            else return getSerializedStringSize(ik.queryString);
        }

        private static IndexQueryCacheKey deserializeSimpleWithinQueryInfo(byte keyInfoByte, ByteBuffer buf)
        {
            boolean isRange = (keyInfoByte & WITHIN_RANGE_FLAG) != 0;
            boolean isUpperBound = (keyInfoByte & WITHIN_UPPERBOUND_FLAG) != 0;
            boolean isInclusiveBound = (keyInfoByte & WITHIN_INCLUSIVE_FLAG) != 0;
            // Reads indexId before vertexLabelId, the order in which serialize writes them. The
            // SimpleWithinQueryInfo constructor takes them in the reverse order, so keep the
            // argument order when editing.
            int indexId = buf.getInt();
            int vertexLabelId = buf.getInt();
            int valueSize = buf.getInt();
            byte[] rawValue = new byte[valueSize];
            buf.get(rawValue);
            ByteBuffer value = ByteBuffer.wrap(rawValue);
            return new IndexQueryCacheKey(new SimpleWithinQueryInfo(value, isRange, isUpperBound, isInclusiveBound, vertexLabelId, indexId));
        }

        private static IndexQueryCacheKey deserializeQueryString(byte keyInfoByte, ByteBuffer buf)
        {
            byte[] rawUTF = new byte[buf.getInt()];
            buf.get(rawUTF);
            return new IndexQueryCacheKey(new String(rawUTF, StandardCharsets.UTF_8));
        }

        private static int getSerializedSimpleWithinQueryInfoSize(SimpleWithinQueryInfo qi)
        {
            // The size is 1 flag byte, plus three 4-byte ints, plus the value bytes: an 8-byte
            // value gives 21 bytes.
            return 1 + Integer.BYTES + Integer.BYTES + Integer.BYTES + qi.getSerializedValue().remaining();
        }

        private static int getSerializedStringSize(String queryString)
        {
            int utfLength;
            try
            {
                // Counts UTF-8 bytes rather than chars, to match serializeString: "é" is one char
                // but two bytes, so its key takes 1 + 4 + 2 = 7 bytes. Every Java platform
                // supports UTF-8, so the catch is not reached.
                utfLength = queryString.getBytes("UTF-8").length;
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
            return 1 + Integer.BYTES + utfLength;
        }

        private static void serializeSimpleWithinQueryInfo(SimpleWithinQueryInfo qi, ByteBuffer buf)
        {
            byte keyInfoByte = 0;
            if (qi.isRange()) keyInfoByte |= WITHIN_RANGE_FLAG;
            if (qi.isUpperBound()) keyInfoByte |= WITHIN_UPPERBOUND_FLAG;
            if (qi.isInclusiveBound()) keyInfoByte |= WITHIN_INCLUSIVE_FLAG;
            buf.put(keyInfoByte);
            buf.putInt(qi.getIndexId());
            buf.putInt(qi.getVertexLabelId());
            ByteBuffer valueBuf = qi.getSerializedValue();
            buf.putInt(valueBuf.remaining());
            // Both branches copy without moving valueBuf's position, so later size or serialize
            // calls on the same key still see all of its bytes.
            if (valueBuf.hasArray())
            {
                buf.put(valueBuf.array(), valueBuf.arrayOffset() + valueBuf.position(), valueBuf.remaining());
            }
            else
            {
                buf.put(valueBuf.duplicate());
            }
        }

        private static void serializeString(String queryString, ByteBuffer buf)
        {
            byte keyInfoByte = QUERY_STRING_FLAG;
            byte[] statementUTF8;
            try
            {
                statementUTF8 = queryString.getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
            buf.put(keyInfoByte);
            buf.putInt(statementUTF8.length);
            buf.put(statementUTF8);
        }
    }
}
