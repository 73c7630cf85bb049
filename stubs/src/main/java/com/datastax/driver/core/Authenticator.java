/*
 * Stand-in for the client driver's SASL authenticator interface (the driver can't be had here).
 * Only the members that the project's code calls.
 */
package com.datastax.driver.core;

public interface Authenticator {
    /** The first token sent to the server. */
    byte[] initialResponse();

    /** The answer to a challenge of the server. */
    byte[] evaluateChallenge(byte[] challenge);

    /** Called with the server's last token once authentication succeeded. */
    void onAuthenticationSuccess(byte[] token);
}
