/*
 * Lists the KMIP revocation reason codes 0x01 to 0x07; for a received number outside that range
 * Enum.fromValue returns null and TTLV.toMap shows the bare number.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Revocation Reason Code values.
 */
public enum RevocationReasonCode implements Enum {
    Unspecified(0x01),
    KeyCompromise(0x02),
    CACompromise(0x03),
    AffiliationChanged(0x04),
    Superseded(0x05),
    CessationOfOperation(0x06),
    PrivilegeWithdrawn(0x07);

    private final int value;

    RevocationReasonCode(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.RevocationReasonCode;
    }
}
