/*
 * Parses and builds DER-encoded ASN.1 items, each held as its class bits, tag number and content
 * bytes. Parsing a buffer goes through the private range constructor, which requires the declared
 * length to fill the range exactly. split walks a container's content and parses each child the
 * same way, so nested data is reached by calling get or split again. Building works the other way:
 * children are encoded and concatenated into the parent's content, and encode writes the
 * identifier, a definite length and the content. oid and toOID convert dotted object identifiers
 * to and from content bytes.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.codec;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV is one ASN.1 DER item: class bits (0 universal primitive, 32 constructed), tag number and
 * content octets. Only low tag numbers (below 31) are handled.
 */
public class TLV {

    private final int cls;
    private final int tag;
    private final byte[] value;

    /**
     * Parse the single DER item that fills der.
     */
    public TLV(byte[] der) {
        this(der, 0, der.length);
    }

    public TLV(int cls, int tag, byte[] value) {
        this.cls = cls;
        this.tag = tag;
        this.value = value;
    }

    /**
     * A BIT STRING (primitive tag 3) gets the leading "0 unused bits" octet before its items.
     */
    public TLV(int cls, int tag, TLV... kids) {
        // Primitive tag 3 marks a BIT STRING, so concat is told to add the unused-bits octet.
        this(cls, tag, concat(cls == 0 && tag == 3, kids));
    }

    private TLV(byte[] der, int off, int end) {
        // Every item needs at least an identifier octet and a length octet. An identifier whose
        // low five bits are all set announces a high tag number, and such items are rejected.
        if (end - off < 2 || (der[off] & 0x1F) == 0x1F) {
            throw new CodecException("Bad DER item at offset " + off);
        }
        // The top three bits hold the class and the constructed flag, and the low five hold the
        // tag. For example, 0x30 gives cls 32 and tag 16.
        cls = der[off] & 0xE0;
        tag = der[off] & 0x1F;
        int len = der[off + 1] & 0xFF;
        int pos = off + 2;
        // In the long form, the low seven bits count the length octets that follow. At most three
        // are accepted, so a length stays below 2^24 and fits an int; 0x82 0x01 0x00, for example,
        // means 256.
        if (len > 0x80) {
            int n = len & 0x7F;
            if (n > 3 || pos + n > end) {
                throw new CodecException("Bad DER length at offset " + off);
            }
            len = 0;
            while (n-- > 0) {
                len = (len << 8) | (der[pos++] & 0xFF);
            }
        } else if (len == 0x80) {
            throw new CodecException("Indefinite DER length at offset " + off);
        }
        // Trailing or missing bytes fail here, so the given range must hold exactly one item.
        if (pos + len != end) {
            throw new CodecException("DER length " + len + " does not match the " + (end - pos) + " byte(s) at offset " + off);
        }
        value = new byte[len];
        System.arraycopy(der, pos, value, 0, len);
    }

    public static TLV oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            BigInteger arc = new BigInteger(arcs[i]);
            // The first two arcs share one value, which is 40 times the first arc plus the second.
            // So 1.2.840 encodes the values 42 and 840.
            if (i == 1) {
                arc = arc.add(BigInteger.valueOf(40L * Integer.parseInt(arcs[0])));
            }
            // Each value is written in base 128, with the high bit set on every group but the
            // last. 840 needs two groups, 0x86 0x48, and zero still takes one group.
            int groups = Math.max(1, (arc.bitLength() + 6) / 7);
            for (int g = groups - 1; g >= 0; g--) {
                out.write((g > 0 ? 0x80 : 0) | arc.shiftRight(7 * g).intValue() & 0x7F);
            }
        }
        return new TLV(0, 6, out.toByteArray());
    }

    public String toOID() {
        if (cls != 0 || tag != 6 || value.length == 0) {
            throw new CodecException("Not an OBJECT IDENTIFIER: tag " + tag);
        }
        StringBuilder sb = new StringBuilder();
        BigInteger arc = BigInteger.ZERO;
        for (byte b : value) {
            arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
            if ((b & 0x80) == 0) {
                if (sb.length() == 0) {
                    // The first value splits back into two arcs, and every value of 80 or more
                    // belongs to first arc 2. So 42 gives 1.2, and 100 gives 2.20.
                    int first = Math.min(2, arc.intValue() / 40);
                    sb.append(first).append('.').append(arc.subtract(BigInteger.valueOf(40L * first)));
                } else {
                    sb.append('.').append(arc);
                }
                arc = BigInteger.ZERO;
            }
        }
        return sb.toString();
    }

    public TLV get(int i) {
        return split().get(i);
    }

    /**
     * @return the items inside a constructed item, an OCTET STRING or a BIT STRING; empty for
     * other primitives
     */
    public List<TLV> split() {
        List<TLV> kids = new ArrayList<>();
        int pos = 0;
        // A BIT STRING's content starts with the unused-bits octet, which is skipped. Primitives
        // other than OCTET STRING are treated as having no children.
        if ((cls & 32) == 0 && tag == 3) {
            pos = 1;
        } else if ((cls & 32) == 0 && tag != 4) {
            return kids;
        }
        while (pos < value.length) {
            int start = pos;
            if (pos + 2 > value.length) {
                throw new CodecException("Truncated DER item at offset " + pos);
            }
            int len = value[pos + 1] & 0xFF;
            pos += 2;
            // A length octet of exactly 0x80 is not expanded here; it is left as 128, and the
            // child's constructor later rejects it as indefinite.
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                while (n-- > 0 && pos < value.length) {
                    len = (len << 8) | (value[pos++] & 0xFF);
                }
            }
            if (len < 0 || pos + len > value.length) {
                throw new CodecException("Truncated DER item at offset " + start);
            }
            pos += len;
            // Each child is re-parsed over exactly its own bytes, so its header is checked again,
            // including the three-octet limit on the length.
            kids.add(new TLV(value, start, pos));
        }
        return kids;
    }

    public int getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cls | tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // Uses the fewest length octets that hold the length; 300, for example, is written as
            // 0x82 0x01 0x2C. Each write keeps only the low eight bits of its int.
            int n = len > 0xFFFF ? (len > 0xFFFFFF ? 4 : 3) : (len > 0xFF ? 2 : 1);
            out.write(0x80 | n);
            while (n-- > 0) {
                out.write(len >>> (8 * n));
            }
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }

    private static byte[] concat(boolean bitString, TLV... kids) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (bitString) {
            // Zero unused bits are declared, since content made of whole encoded items always
            // fills complete octets.
            out.write(0);
        }
        for (TLV kid : kids) {
            byte[] b = kid.encode();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
