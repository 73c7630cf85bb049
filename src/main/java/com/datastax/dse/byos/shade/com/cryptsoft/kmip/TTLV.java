package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.Hex;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.CryptographicAlgorithm;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.KeyFormatType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.RecommendedCurve;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.RevocationReasonCode;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.SecretDataType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.SplitKeyMethod;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TTLV is one KMIP item in its Tag-Type-Length-Value form: a 3-byte tag, a 1-byte type, a 4-byte
 * length and the value, zero-padded to a multiple of 8 bytes. A Structure's value is its children,
 * one after the other. The tag is kept as a number, so items with tags that Tag does not name still
 * decode and encode.
 */
public class TTLV {

    /**
     * The enumerations that getValueEnumeration() knows, looked up by their tag.
     */
    private static final List<Class<? extends com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum>> ENUMS = Arrays.asList(
            Operation.class, ObjectType.class, KeyFormatType.class, CryptographicAlgorithm.class, RecommendedCurve.class,
            SecretDataType.class, SplitKeyMethod.class, RevocationReasonCode.class);

    private final int tag;
    private final Type type;
    private final byte[] value;
    private final List<TTLV> children;

    private TTLV(int tag, Type type, byte[] value, List<TTLV> children) {
        this.tag = tag;
        this.type = type;
        this.value = value;
        this.children = children;
    }

    public TTLV(TTLV ttlv) {
        this(ttlv.tag, ttlv.type, ttlv.value, ttlv.children);
    }

    /**
     * A Structure of the given children; null children are left out.
     */
    public TTLV(Tag tag, TTLV... children) {
        this(tag, Arrays.asList(children));
    }

    public TTLV(Tag tag, List<? extends TTLV> children) {
        this(tag.value(), Type.Structure, null, cat(children));
    }

    /**
     * @return the TTLVs among items, and inside the lists among items, in order; nulls are skipped
     */
    public static List<TTLV> cat(Object... items) {
        List<TTLV> list = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof TTLV) {
                list.add((TTLV) item);
            } else if (item instanceof List) {
                for (Object o : (List<?>) item) {
                    if (o != null) {
                        list.add((TTLV) o);
                    }
                }
            }
        }
        return list;
    }

    public static TTLV integer(Tag tag, int value) {
        return new TTLV(tag.value(), Type.Integer, ByteBuffer.allocate(Integer.BYTES).putInt(value).array(), null);
    }

    public static TTLV enumeration(Tag tag, int value) {
        return new TTLV(tag.value(), Type.Enumeration, ByteBuffer.allocate(Integer.BYTES).putInt(value).array(), null);
    }

    /**
     * DateTime is sent as POSIX seconds, so milliseconds are dropped.
     */
    public static TTLV dateTime(Tag tag, Date value) {
        return new TTLV(tag.value(), Type.DateTime, ByteBuffer.allocate(Long.BYTES).putLong(Math.floorDiv(value.getTime(), 1000L)).array(), null);
    }

    public static TTLV textString(Tag tag, String value) {
        return new TTLV(tag.value(), Type.TextString, value.getBytes(StandardCharsets.UTF_8), null);
    }

    public static TTLV byteString(Tag tag, byte[] value) {
        return new TTLV(tag.value(), Type.ByteString, value.clone(), null);
    }

    /**
     * Two's complement, sign-extended at the front to a multiple of 8 bytes.
     */
    public static TTLV bigInteger(Tag tag, BigInteger value) {
        byte[] b = value.toByteArray();
        byte[] v = new byte[(b.length + 7) / 8 * 8];
        Arrays.fill(v, 0, v.length - b.length, (byte) (value.signum() < 0 ? 0xFF : 0));
        System.arraycopy(b, 0, v, v.length - b.length, b.length);
        return new TTLV(tag.value(), Type.BigInteger, v, null);
    }

    public TTLV get(int i) {
        return split().get(i);
    }

    /**
     * @return the children of a Structure; empty for other types
     */
    public List<TTLV> split() {
        return children == null ? Collections.<TTLV>emptyList() : children;
    }

    /**
     * @return the tag, or null for a number that Tag does not name
     */
    public Tag getTag() {
        return Tag.fromValue(tag);
    }

    public int getValueInt() {
        return ByteBuffer.wrap(value).getInt();
    }

    public Date getValueDate() {
        return new Date(ByteBuffer.wrap(value).getLong() * 1000L);
    }

    public String getValueUtf8() {
        return new String(value, StandardCharsets.UTF_8);
    }

    public BigInteger getValueBigInteger() {
        return new BigInteger(value);
    }

    public byte[] getValueBytes() {
        return value.clone();
    }

    /**
     * @return the constant of the enumeration sent under this tag, or null if the tag or the value
     * is unknown
     */
    public com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum getValueEnumeration() {
        int v = getValueInt();
        for (Class<? extends com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum> cls : ENUMS) {
            for (com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum e : cls.getEnumConstants()) {
                if (e.tag().value() != tag) {
                    break;
                }
                if (e.value() == v) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * @return the value as a Java object: Integer (Integer, Enumeration, Interval), Long, BigInteger,
     * Boolean, String, byte[], Date, or the list of children of a Structure
     */
    public Object getValueObject() {
        switch (type) {
            case Structure: return split();
            case LongInteger: return ByteBuffer.wrap(value).getLong();
            case BigInteger: return getValueBigInteger();
            case Boolean: return ByteBuffer.wrap(value).getLong() != 0;
            case TextString: return getValueUtf8();
            case ByteString: return getValueBytes();
            case DateTime: return getValueDate();
            default: return getValueInt();
        }
    }

    /**
     * Checks the tag and the type and, for a Structure, the number of children. A bound of 0 or
     * less is no bound.
     *
     * @throws CodecException naming the item if a check fails
     */
    public void validate(String name, Tag tag, Type type, int min, int max) {
        if (this.tag != tag.value() || this.type != type) {
            throw new CodecException(name + ": expected " + tag + " " + type + ", got " + tagName() + " " + this.type);
        }
        int n = split().size();
        if (type == Type.Structure && (min > 0 && n < min || max > 0 && n > max)) {
            throw new CodecException(name + ": expected " + Math.max(min, 0) + " to " + (max > 0 ? String.valueOf(max) : "any")
                    + " children, got " + n);
        }
    }

    /**
     * Checks that this is the Enumeration item of the given constant.
     */
    public void validate(String name, com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum expected) {
        validate(name, expected.tag(), Type.Enumeration, 0, 0);
        if (getValueInt() != expected.value()) {
            com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum got = getValueEnumeration();
            throw new CodecException(name + ": expected " + expected + ", got " + (got != null ? got : "0x" + Integer.toHexString(getValueInt())));
        }
    }

    public byte[] encode() {
        byte[] v = value;
        if (type == Type.Structure) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (TTLV child : children) {
                out.writeBytes(child.encode());
            }
            v = out.toByteArray();
        }
        return ByteBuffer.allocate(8 + (v.length + 7) / 8 * 8).putInt(tag << 8 | type.value()).putInt(v.length).put(v).array();
    }

    /**
     * Read one TTLV, with all its children, from the stream.
     *
     * @throws TTLVReadException at the end of the stream, or on a type or length that is not valid
     */
    public static TTLV read(InputStream in) throws TTLVReadException {
        return read(in, new ByteArrayOutputStream());
    }

    private static TTLV read(InputStream in, ByteArrayOutputStream got) throws TTLVReadException {
        ByteBuffer head = ByteBuffer.wrap(readFully(in, 8, got, null));
        int tag = head.getInt() >>> 8;
        Type type = Type.fromValue(head.get(3) & 0xFF);
        int len = head.getInt();
        String name = Tag.fromValue(tag) != null ? Tag.fromValue(tag).name() : String.format("0x%06X", tag);
        int fixed = type == null ? -1 : fixedLength(type);
        if (type == null || len < 0 || fixed > 0 && len != fixed || fixed == 0 && len % 8 != 0) {
            throw new TTLVReadException(name, false, got.toByteArray(),
                    type == null ? "unknown type 0x" + Integer.toHexString(head.get(3) & 0xFF) : "bad length " + len + " for " + type);
        }
        if (type != Type.Structure) {
            byte[] v = readFully(in, len, got, name);
            readFully(in, (8 - len % 8) % 8, got, name);
            return new TTLV(tag, type, v, null);
        }
        List<TTLV> children = new ArrayList<>();
        int end = got.size() + len;
        while (got.size() < end) {
            children.add(read(in, got));
        }
        if (got.size() != end) {
            throw new TTLVReadException(name, false, got.toByteArray(), "children overrun the length " + len);
        }
        return new TTLV(tag, type, null, children);
    }

    /**
     * @return the value length that the type requires, 0 for a multiple of 8, -1 for any
     */
    private static int fixedLength(Type type) {
        switch (type) {
            case Integer: case Enumeration: case Interval: return 4;
            case LongInteger: case Boolean: case DateTime: return 8;
            case Structure: case BigInteger: return 0;
            default: return -1;
        }
    }

    private static byte[] readFully(InputStream in, int n, ByteArrayOutputStream got, String name) throws TTLVReadException {
        byte[] b = new byte[n];
        int off = 0;
        try {
            while (off < n) {
                int r = in.read(b, off, n - off);
                if (r < 0) {
                    got.write(b, 0, off);
                    throw new TTLVReadException(name, true, got.toByteArray(), "needed " + n + " byte(s), got " + off);
                }
                off += r;
            }
        } catch (TTLVReadException e) {
            throw e;
        } catch (IOException e) {
            got.write(b, 0, off);
            throw new TTLVReadException(name, false, got.toByteArray(), e.toString());
        }
        got.write(b, 0, n);
        return b;
    }

    /**
     * @return {"tag": name, "type": name, "value": value}, where a Structure's value is the list of
     * its children's maps, an Enumeration's the constant's name (or its number), a ByteString's
     * the hex of its bytes and a DateTime's the ISO-8601 instant
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("tag", tagName());
        map.put("type", type.name());
        Object v;
        switch (type) {
            case Structure:
                List<Object> list = new ArrayList<>();
                for (TTLV child : children) {
                    list.add(child.toMap());
                }
                v = list;
                break;
            case Enumeration:
                v = getValueEnumeration() != null ? ((java.lang.Enum<?>) getValueEnumeration()).name() : getValueInt();
                break;
            case ByteString:
                v = Hex.b2s(value);
                break;
            case DateTime:
                v = getValueDate().toInstant().toString();
                break;
            default:
                v = getValueObject();
        }
        map.put("value", v);
        return map;
    }

    @Override
    public String toString() {
        return TTLVJSON.stringify(toMap());
    }

    private String tagName() {
        return getTag() != null ? getTag().name() : String.format("0x%06X", tag);
    }
}
