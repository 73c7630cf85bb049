/*
 * Serializes Java values to pretty-printed JSON text by recursive descent, appending everything to
 * one shared StringBuilder in order. stringifyObject picks the form from the runtime type, hands
 * maps to stringifyMap and strings to stringifyString, and recurses for nested values. The nesting
 * depth times the indent string sets each line's leading spaces. For example, a map {a=[1]} with
 * width 2 gives {, then   "a": [, then     1, then   ], then }, each on its own line.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.codec;

import java.util.Collection;
import java.util.Map;

/**
 * JSON writes nulls, strings, numbers, booleans, maps and collections as JSON text, one member per
 * line, indented by depth. Any other object is written as the string of its toString(). Subclasses
 * change the layout by overriding the protected methods.
 */
public class JSON {

    public JSON() {
    }

    /**
     * Convert an object to a JSON string, indenting each level by indentWidth spaces.
     */
    public String stringifyObject(Object obj, int indentWidth) {
        StringBuilder sb = new StringBuilder();
        StringBuilder indent = new StringBuilder();
        // The indent unit is indentWidth spaces. A width of zero or less gives no indentation, but
        // members still go on separate lines.
        for (int i = 0; i < indentWidth; i++) {
            indent.append(' ');
        }
        stringifyObject(sb, obj, indent.toString(), 0);
        return sb.toString();
    }

    protected void stringifyObject(StringBuilder sb, Object obj, String indent, int depth) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof Number || obj instanceof Boolean) {
            // Numbers and booleans are written bare, using their toString.
            sb.append(obj);
        } else if (obj instanceof Map) {
            stringifyMap(sb, (Map<?,?>) obj, indent, depth);
        } else if (obj instanceof Collection) {
            sb.append('[');
            boolean comma = false;
            for (Object o : (Collection<?>) obj) {
                // Each element starts on a new line, one level deeper than its parent; a comma
                // ends every element except the last.
                sb.append(comma ? ",\n" : "\n");
                comma = true;
                pad(sb, indent, depth + 1);
                stringifyObject(sb, o, indent, depth + 1);
            }
            // The closing bracket gets its own line, at the parent's depth, only if some element
            // was written, so an empty collection gives [].
            if (comma) {
                sb.append('\n');
                pad(sb, indent, depth);
            }
            sb.append(']');
        } else {
            stringifyString(sb, obj.toString());
        }
    }

    protected void stringifyMap(StringBuilder sb, Map<?,?> m, String indent, int depth) {
        sb.append('{');
        boolean comma = false;
        for (Map.Entry<?,?> entry : m.entrySet()) {
            sb.append(comma ? ",\n" : "\n");
            comma = true;
            pad(sb, indent, depth + 1);
            // Keys of any type are quoted via String.valueOf, so a null key is written as "null".
            stringifyString(sb, String.valueOf(entry.getKey()));
            sb.append(": ");
            stringifyObject(sb, entry.getValue(), indent, depth + 1);
        }
        if (comma) {
            sb.append('\n');
            pad(sb, indent, depth);
        }
        sb.append('}');
    }

    protected void stringifyString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    private static void pad(StringBuilder sb, String indent, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append(indent);
        }
    }
}
