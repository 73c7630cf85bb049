/*
 * Checks that a decoded TTLV is a Name holding a text value and then a name-type enumeration, in
 * that order.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * Name = Structure {NameValue TextString, NameType Enumeration}
 */
public class Name extends TTLV {

    public Name(TTLV ttlv) {
        super(ttlv);
        // Exactly two children are required, which keeps get(0) and get(1) in range below.
        ttlv.validate("Name", Tag.Name, Type.Structure, 2, 2);
        get(0).validate("Name NameValue", Tag.NameValue, Type.TextString, 0, 0);
        get(1).validate("Name NameType", Tag.NameType, Type.Enumeration, 0, 0);
    }
}
