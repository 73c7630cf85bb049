/*
 * Lists the KMIP key format type codes, 0x01 to 0x11 in order, sent under the KeyFormatType tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Key Format Type values.
 */
public enum KeyFormatType implements Enum {
    Raw(0x01),
    Opaque(0x02),
    PKCS1(0x03),
    PKCS8(0x04),
    X509(0x05),
    ECPrivateKey(0x06),
    TransparentSymmetricKey(0x07),
    TransparentDSAPrivateKey(0x08),
    TransparentDSAPublicKey(0x09),
    TransparentRSAPrivateKey(0x0A),
    TransparentRSAPublicKey(0x0B),
    TransparentDHPrivateKey(0x0C),
    TransparentDHPublicKey(0x0D),
    TransparentECDSAPrivateKey(0x0E),
    TransparentECDSAPublicKey(0x0F),
    TransparentECDHPrivateKey(0x10),
    TransparentECDHPublicKey(0x11);

    private final int value;

    KeyFormatType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Each constant returns this same tag; TTLV.getValueEnumeration looks at the first constant's
     * tag and breaks to the next enumeration when it differs.
     */
    public Tag tag() {
        return Tag.KeyFormatType;
    }
}
