package com.datastax.dse.byos.shade.com.cryptsoft.codec;

/**
 * Hex renders bytes as upper-case hexadecimal.
 */
public class Hex {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * @return two digits per byte; "" for null
     */
    public static String b2s(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }
}
