/*
 * Stand-in for the client driver's session (the driver can't be had here): it holds the one
 * connection that Cluster.connect() set up and runs no queries.
 */
package com.datastax.driver.core;

import java.io.IOException;
import java.net.Socket;

public class Session {
    private final Socket socket;

    Session(Socket socket) {
        this.socket = socket;
    }

    public void close() throws IOException {
        socket.close();
    }
}
