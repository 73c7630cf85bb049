/*
 * Stand-in for the client driver's SSL options (the driver can't be had here). The stand-in's
 * connections are blocking sockets, so the options open the socket themselves.
 */
package com.datastax.driver.core;

import java.io.IOException;
import java.net.Socket;

public interface SSLOptions {
    /** A connected socket to the host whose SSL handshake is done. */
    Socket newSocket(String host, int port) throws IOException;
}
