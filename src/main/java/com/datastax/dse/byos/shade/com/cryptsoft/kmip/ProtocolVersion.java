/*
 * Checks that a decoded TTLV is a ProtocolVersion with a major and then a minor integer, and
 * throws CodecException on any other order or count.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * ProtocolVersion = Structure {ProtocolVersionMajor Integer, ProtocolVersionMinor Integer}
 */
public class ProtocolVersion extends TTLV {

    public ProtocolVersion(TTLV ttlv) {
        super(ttlv);
        // This runs first so that fewer than two children fail here rather than in get(1).
        ttlv.validate("ProtocolVersion", Tag.ProtocolVersion, Type.Structure, 2, 2);
        get(0).validate("ProtocolVersionMajor", Tag.ProtocolVersionMajor, Type.Integer, 0, 0);
        get(1).validate("ProtocolVersionMinor", Tag.ProtocolVersionMinor, Type.Integer, 0, 0);
    }
}
