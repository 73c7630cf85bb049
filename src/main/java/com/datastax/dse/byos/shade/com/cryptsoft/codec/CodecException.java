package com.datastax.dse.byos.shade.com.cryptsoft.codec;

/**
 * CodecException is thrown when data does not have the form that a decoder or a validation expects.
 */
public class CodecException extends RuntimeException {

    public CodecException(String message) {
        super(message);
    }
}
