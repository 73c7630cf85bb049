/*
 * Lists the KMIP object type codes, Certificate 0x01 through OpaqueObject 0x08, each encoded by
 * the default Enum.ttlv() as an Enumeration under the ObjectType tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Object Type values.
 */
public enum ObjectType implements Enum {
    Certificate(0x01),
    SymmetricKey(0x02),
    PublicKey(0x03),
    PrivateKey(0x04),
    SplitKey(0x05),
    Template(0x06),
    SecretData(0x07),
    OpaqueObject(0x08);

    private final int value;

    ObjectType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.ObjectType;
    }
}
