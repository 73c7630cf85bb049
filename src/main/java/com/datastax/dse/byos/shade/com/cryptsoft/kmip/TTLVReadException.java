package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.Hex;

import java.io.IOException;

/**
 * TTLVReadException is thrown to indicate an error reading one TTLV.
 */
public class TTLVReadException extends IOException {

    private boolean endOfStream;
    private byte[] data;

    /**
     * The message is built from the same arguments that are stored, so it describes the bytes held
     * by dataRead().
     */
    public TTLVReadException(String ttlvName, boolean eos, byte[] dataRead, String cause) {
        super(message(ttlvName, eos, dataRead, cause));
        this.endOfStream = eos;
        this.data = dataRead;
    }

    /**
     * @return true for end_of_stream; false otherwise
     */
    public boolean eos() {
        return endOfStream;
    }

    /**
     * @return the number of bytes read from the input stream
     */
    public int numBytesRead() {
        // A null buffer counts as zero bytes read.
        return data == null ? 0 : data.length;
    }

    /**
     * @return the bytes read from the input stream
     */
    public byte[] dataRead() {
        return data;
    }

    /**
     * For example, name "Foo", eos true, 3 bytes and cause "short" give "Error reading TTLV Foo.
     * Got end-of-stream after reading 3 byte(s).  Read bytes: (3) [...]. Caused by: short".
     */
    private static String message(String ttlvName, boolean eos, byte[] dataRead, String cause) {

        StringBuilder sb = new StringBuilder("Error reading TTLV");

        if (ttlvName != null)
            sb.append(' ').append(ttlvName);

        if (eos)
            sb.append(".  Got end-of-stream after reading ").append(dataRead == null ? 0 : dataRead.length).append(" byte(s)");

        sb.append(".  Read bytes: (").append(dataRead == null ? 0 : dataRead.length).append(") [").append(Hex.b2s(dataRead)).append("].");

        if (cause != null)
            sb.append(" Caused by: ").append(cause);

        return sb.toString();
    }
}
