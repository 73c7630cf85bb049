/*
 * Stand-in for the client driver's protocol options (the driver can't be had here): only compression.
 */
package com.datastax.driver.core;

public class ProtocolOptions {
    public enum Compression {
        NONE
    }
}
