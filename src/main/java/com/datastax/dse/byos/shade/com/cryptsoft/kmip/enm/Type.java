package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * The KMIP item types, with the code that TTLV writes in the byte after the tag.
 */
public enum Type {
    Structure(0x01),
    Integer(0x02),
    LongInteger(0x03),
    BigInteger(0x04),
    Enumeration(0x05),
    Boolean(0x06),
    TextString(0x07),
    ByteString(0x08),
    DateTime(0x09),
    Interval(0x0A);

    private final int value;

    Type(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @return the type with the given code, or null if there is none
     */
    public static Type fromValue(int value) {
        return value >= 1 && value <= values().length ? values()[value - 1] : null;
    }
}
