/*
 * Lists the KMIP recommended elliptic curve codes, 0x01 to 0x0F, sent under the RecommendedCurve
 * tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Recommended Curve values.
 */
public enum RecommendedCurve implements Enum {
    /**
     * Values follow declaration order, so Enum.fromValue(RecommendedCurve.class, 7) returns P_256,
     * the seventh constant.
     */
    P_192(0x01),
    K_163(0x02),
    B_163(0x03),
    P_224(0x04),
    K_233(0x05),
    B_233(0x06),
    P_256(0x07),
    K_283(0x08),
    B_283(0x09),
    P_384(0x0A),
    K_409(0x0B),
    B_409(0x0C),
    P_521(0x0D),
    K_571(0x0E),
    B_571(0x0F);

    private final int value;

    RecommendedCurve(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.RecommendedCurve;
    }
}
