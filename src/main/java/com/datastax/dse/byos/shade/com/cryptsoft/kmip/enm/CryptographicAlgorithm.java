/*
 * Lists the KMIP cryptographic algorithm codes, each sent as an Enumeration under the
 * CryptographicAlgorithm tag; TTLV.getValueEnumeration maps a received number back to its
 * constant.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Cryptographic Algorithm values. KeyBlock.SYMMETRIC_ALG_2_JCENAME is indexed by these values.
 */
public enum CryptographicAlgorithm implements Enum {
    /**
     * Values run from 0x01 to 0x19 without gaps in declaration order, so each value minus one
     * equals the ordinal.
     */
    DES(0x01),
    DES3(0x02),
    AES(0x03),
    RSA(0x04),
    DSA(0x05),
    ECDSA(0x06),
    HMAC_SHA1(0x07),
    HMAC_SHA224(0x08),
    HMAC_SHA256(0x09),
    HMAC_SHA384(0x0A),
    HMAC_SHA512(0x0B),
    HMAC_MD5(0x0C),
    DH(0x0D),
    ECDH(0x0E),
    ECMQV(0x0F),
    Blowfish(0x10),
    Camellia(0x11),
    CAST5(0x12),
    IDEA(0x13),
    MARS(0x14),
    RC2(0x15),
    RC4(0x16),
    RC5(0x17),
    SKIPJACK(0x18),
    Twofish(0x19);

    private final int value;

    CryptographicAlgorithm(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.CryptographicAlgorithm;
    }
}
