/*
 * Wraps a KMIP KeyValue structure, either built from raw key bytes or checked when read from a
 * decoded TTLV, and exposes its first child as the key material.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * KeyValue = Tag.KeyValue Type.Structure {KeyMaterial, Attribute*}, where KeyMaterial is a
 * ByteString (raw formats) or a Structure (transparent formats).
 */
public class KeyValue extends TTLV {

    public KeyValue(byte[] keyMaterial) {
        // byteString clones the array, so later changes to keyMaterial do not reach this item.
        super(Tag.KeyValue, byteString(Tag.KeyMaterial, keyMaterial));
    }

    public KeyValue(TTLV ttlv) {
        super(ttlv);
        // At least one child is required, and -1 sets no upper bound, so trailing Attribute
        // children pass.
        ttlv.validate("KeyValue", Tag.KeyValue, Type.Structure, 1, -1);
        if (get(0).getTag() != Tag.KeyMaterial) {
            throw new CodecException("KeyValue KeyMaterial: expected KeyMaterial, got " + get(0).getTag());
        }
    }

    public TTLV getKeyMaterial() {
        return get(0);
    }
}
