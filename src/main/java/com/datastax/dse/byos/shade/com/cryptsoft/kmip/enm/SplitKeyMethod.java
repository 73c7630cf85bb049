/*
 * Enumerates the KMIP split key methods, each carrying the integer code it is encoded with and
 * reporting Tag.SplitKeyMethod as its tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Split Key Method values.
 */
public enum SplitKeyMethod implements Enum {
    XOR(0x01),
    PolynomialGF2_16(0x02),
    PolynomialPrimeField(0x03),
    PolynomialGF2_8(0x04);

    private final int value;

    SplitKeyMethod(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.SplitKeyMethod;
    }
}
