package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.TTLV;

/**
 * The base of the KMIP enumerations: each constant has its numeric value, and every constant of one
 * enumeration is sent under that enumeration's tag.
 */
public interface Enum {

    int value();

    Tag tag();

    default TTLV ttlv() {
        return TTLV.enumeration(tag(), value());
    }

    /**
     * @return the constant of cls with the given value, or null if there is none
     */
    static <E extends java.lang.Enum<E> & Enum> E fromValue(Class<E> cls, int value) {
        for (E e : cls.getEnumConstants()) {
            if (e.value() == value) {
                return e;
            }
        }
        return null;
    }
}
