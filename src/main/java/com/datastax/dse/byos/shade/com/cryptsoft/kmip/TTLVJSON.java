package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.JSON;

import java.util.Map;

/**
 * TTLVJSON is a special case of JSON that custom stringifies a TTLV.
 */
public class TTLVJSON extends JSON {

    public TTLVJSON() {
    }

    /**
     * Convert an object to a JSON string.
     */
    public static String stringify(Object obj) {
        return new TTLVJSON().stringifyObject(obj, 2);
    }

    /**
     * Writes every map on one line, with entries joined by ", " and no newline or indent. Keys go
     * through toString() and are written as strings. An empty map gives "{}".
     */
    @Override
    protected void stringifyMap(StringBuilder sb, Map<?,?> m, String indent, int depth) {

        sb.append('{');

        boolean comma = false;

        for (Map.Entry<?,?> entry : m.entrySet()) {

            if (comma) {
                sb.append(", ");
            }
            comma = true;

            stringifyString(sb, entry.getKey().toString());
            sb.append(':');
            // Nested values are written one level deeper.
            stringifyObject(sb, entry.getValue(), indent, depth + 1);
        }

        sb.append('}');
    }
}
