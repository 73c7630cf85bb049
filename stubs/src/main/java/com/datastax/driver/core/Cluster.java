/*
 * Stand-in for the client driver's cluster (the driver can't be had here). connect() opens one
 * connection (plain or SSL) to the contact point and does the native protocol v4 start-up, with the
 * SASL exchange of the AuthProvider's Authenticator when the server asks for authentication.
 */
package com.datastax.driver.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Cluster {
    private static final int VERSION = 4;
    private static final int ERROR = 0x00, STARTUP = 0x01, READY = 0x02, AUTHENTICATE = 0x03,
            AUTH_CHALLENGE = 0x0E, AUTH_RESPONSE = 0x0F, AUTH_SUCCESS = 0x10;

    private final String host;
    private final int port;
    private final SSLOptions sslOptions;
    private final AuthProvider authProvider;

    private Cluster(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.sslOptions = builder.sslOptions;
        this.authProvider = builder.authProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Connects to the contact point; fails with the server's error if it refuses the connection. */
    public Session connect() {
        // Unlike the driver, which negotiates the protocol version, finds the other nodes and
        // opens connection pools, this stub opens one socket to one host with version 4 fixed, and
        // its failures surface as IllegalStateException or UncheckedIOException.
        Socket socket = null;
        try {
            socket = sslOptions != null ? sslOptions.newSocket(host, port) : new Socket(host, port);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            ByteArrayOutputStream startup = new ByteArrayOutputStream();
            DataOutputStream options = new DataOutputStream(startup);
            options.writeShort(1);
            writeString(options, "CQL_VERSION");
            writeString(options, "3.0.0");
            send(out, STARTUP, startup);
            Authenticator authenticator = null;
            byte[] response = null;
            while (true) {
                in.readUnsignedByte(); // version of the response
                in.readUnsignedByte(); // flags
                in.readShort(); // stream
                int opcode = in.readUnsignedByte();
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream reply = new DataInputStream(new ByteArrayInputStream(frame));
                switch (opcode) {
                    case READY:
                        return new Session(socket);
                    case AUTHENTICATE:
                        authenticator = authProvider.newAuthenticator(
                                new InetSocketAddress(host, port), readString(reply));
                        response = authenticator.initialResponse();
                        break;
                    case AUTH_CHALLENGE:
                        response = authenticator.evaluateChallenge(readBytes(reply));
                        break;
                    case AUTH_SUCCESS:
                        authenticator.onAuthenticationSuccess(readBytes(reply));
                        return new Session(socket);
                    case ERROR:
                        int code = reply.readInt();
                        throw new IllegalStateException(String.format("Error 0x%04x from %s:%d: %s",
                                code, host, port, readString(reply)));
                    default:
                        throw new IllegalStateException("Unexpected response opcode " + opcode);
                }
                ByteArrayOutputStream auth = new ByteArrayOutputStream();
                new DataOutputStream(auth).writeInt(response == null ? -1 : response.length);
                if (response != null) {
                    auth.write(response);
                }
                send(out, AUTH_RESPONSE, auth);
            }
        } catch (IOException | RuntimeException e) {
            closeQuietly(socket);
            throw e instanceof IOException
                    ? new UncheckedIOException("Could not connect to " + host + ":" + port, (IOException) e)
                    : (RuntimeException) e;
        }
    }

    private static void send(DataOutputStream out, int opcode, ByteArrayOutputStream body) throws IOException {
        byte[] bytes = body.toByteArray();
        out.writeByte(VERSION);
        out.writeByte(0);
        out.writeShort(0);
        out.writeByte(opcode);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static void closeQuietly(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    public static class Builder {
        private String host;
        private int port = 9042;
        private SSLOptions sslOptions;
        private AuthProvider authProvider = AuthProvider.NONE;

        /**
         * Each call replaces the host; the driver's addContactPoint adds to its list of contact
         * points.
         */
        public Builder addContactPoint(String address) {
            this.host = address;
            return this;
        }

        public Builder withPort(int port) {
            this.port = port;
            return this;
        }

        /**
         * The compression is ignored here; the driver would compress frames with it.
         */
        public Builder withCompression(ProtocolOptions.Compression compression) {
            return this;
        }

        /**
         * The options are dropped here; the driver applies them, such as default consistency and
         * fetch size, to its statements.
         */
        public Builder withQueryOptions(QueryOptions options) {
            return this;
        }

        public Builder withSSL(SSLOptions sslOptions) {
            this.sslOptions = sslOptions;
            return this;
        }

        public Builder withAuthProvider(AuthProvider authProvider) {
            this.authProvider = authProvider;
            return this;
        }

        public Cluster build() {
            return new Cluster(this);
        }
    }
}
