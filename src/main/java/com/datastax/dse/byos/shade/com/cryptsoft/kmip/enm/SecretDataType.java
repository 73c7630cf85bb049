/*
 * Lists the two KMIP secret data type codes, Password 0x01 and Seed 0x02, sent as Enumerations
 * under the SecretDataType tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Secret Data Type values.
 */
public enum SecretDataType implements Enum {
    Password(0x01),
    Seed(0x02);

    private final int value;

    SecretDataType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.SecretDataType;
    }
}
