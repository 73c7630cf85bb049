/*
 * Models a KMIP key block in both directions. One constructor encodes the given fields as
 * children; the other decodes a received structure and fills in the same fields. getAsFormatType
 * rewraps the key material between raw bytes and a transparent symmetric key structure, keeping
 * every other field. SYMMETRIC_ALG_2_JCENAME gives callers the JCE name for each symmetric
 * algorithm number.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.CryptographicAlgorithm;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.KeyFormatType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * KeyBlock = Tag.KeyBlock Type.Structure {KeyFormatType, [KeyCompressionType], KeyValue,
 * [CryptographicAlgorithm], [CryptographicLength], [KeyWrappingData]}
 */
public class KeyBlock extends TTLV {

    /**
     * The JCE name of each symmetric algorithm, indexed by its KMIP CryptographicAlgorithm value.
     */
    public static final String[] SYMMETRIC_ALG_2_JCENAME = {
            null, "DES", "DESede", "AES", null, null, null,
            "HmacSHA1", "HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacMD5",
            null, null, null, "Blowfish", null, null, null, null, "RC2", "ARCFOUR"
    };

    private KeyFormatType keyFormatType;
    private TTLV keyCompressionType;
    private KeyValue keyValue;
    private CryptographicAlgorithm cryptographicAlgorithm;
    private Integer cryptographicLength;
    private TTLV keyWrappingData;

    /**
     * Null arguments, other than the format and the value, leave their children out.
     */
    public KeyBlock(KeyFormatType keyFormatType, TTLV keyCompressionType, KeyValue keyValue,
                    CryptographicAlgorithm cryptographicAlgorithm, Integer cryptographicLength, TTLV keyWrappingData) {
        // keyFormatType is dereferenced right here, so it must not be null.
        super(Tag.KeyBlock,
                keyFormatType.ttlv(),
                keyCompressionType,
                keyValue,
                cryptographicAlgorithm == null ? null : cryptographicAlgorithm.ttlv(),
                cryptographicLength == null ? null : integer(Tag.CryptographicLength, cryptographicLength),
                keyWrappingData);
        this.keyFormatType = keyFormatType;
        this.keyCompressionType = keyCompressionType;
        this.keyValue = keyValue;
        this.cryptographicAlgorithm = cryptographicAlgorithm;
        this.cryptographicLength = cryptographicLength;
        this.keyWrappingData = keyWrappingData;
    }

    public KeyBlock(TTLV ttlv) {
        super(ttlv);
        // Allows two to six children: the format and the value are required, and the four others
        // are optional.
        ttlv.validate("KeyBlock", Tag.KeyBlock, Type.Structure, 2, 6);
        get(0).validate("KeyBlock KeyFormatType", Tag.KeyFormatType, Type.Enumeration, 0, 0);
        keyFormatType = (KeyFormatType) get(0).getValueEnumeration();
        // After the first child, the rest are matched by tag in any order. A repeated tag
        // overwrites the earlier child, and only the algorithm and the length get their type
        // checked.
        for (TTLV child : split().subList(1, split().size())) {
            if (child.getTag() == Tag.KeyCompressionType) {
                keyCompressionType = child;
            } else if (child.getTag() == Tag.KeyValue) {
                keyValue = new KeyValue(child);
            } else if (child.getTag() == Tag.CryptographicAlgorithm) {
                child.validate("KeyBlock CryptographicAlgorithm", Tag.CryptographicAlgorithm, Type.Enumeration, 0, 0);
                cryptographicAlgorithm = (CryptographicAlgorithm) child.getValueEnumeration();
            } else if (child.getTag() == Tag.CryptographicLength) {
                child.validate("KeyBlock CryptographicLength", Tag.CryptographicLength, Type.Integer, 0, 0);
                cryptographicLength = child.getValueInt();
            } else if (child.getTag() == Tag.KeyWrappingData) {
                keyWrappingData = child;
            } else {
                throw new CodecException("KeyBlock: unexpected child " + child.getTag());
            }
        }
        // KeyValue is the one required child besides the format, so after decoding, keyValue is
        // never null.
        if (keyValue == null) {
            throw new CodecException("KeyBlock: no KeyValue");
        }
    }

    /**
     * Converts between the Raw and TransparentSymmetricKey formats; the same format gives this
     * block.
     *
     * @throws CodecException for any other conversion
     */
    public KeyBlock getAsFormatType(KeyFormatType format) {
        // Asking for the current format returns this same object, not a copy.
        if (format == keyFormatType) {
            return this;
        }
        TTLV material = keyValue.getKeyMaterial();
        KeyValue converted;
        if (keyFormatType == KeyFormatType.Raw && format == KeyFormatType.TransparentSymmetricKey) {
            // Raw to transparent: the raw bytes become the Key byte string inside a KeyMaterial
            // structure, which goes inside a new KeyValue.
            converted = new KeyValue(new TTLV(Tag.KeyValue, new TTLV(Tag.KeyMaterial, byteString(Tag.Key, material.getValueBytes()))));
        } else if (keyFormatType == KeyFormatType.TransparentSymmetricKey && format == KeyFormatType.Raw) {
            // Transparent to raw: the material must be a structure holding exactly one Key byte
            // string. Those bytes become the new raw key value.
            material.validate("TransparentSymmetricKey", Tag.KeyMaterial, Type.Structure, 1, 1);
            material.get(0).validate("TransparentSymmetricKey Key", Tag.Key, Type.ByteString, 0, 0);
            converted = new KeyValue(material.get(0).getValueBytes());
        } else {
            throw new CodecException("Cannot convert a KeyBlock from " + keyFormatType + " to " + format);
        }
        // The algorithm, the length, and the compression and wrapping children are carried over
        // unchanged into the new block.
        return new KeyBlock(format, keyCompressionType, converted, cryptographicAlgorithm, cryptographicLength, keyWrappingData);
    }
}
