/*
 * Fails a future with a TimeoutException whose message String.format builds from the template and
 * tokens, and prints the stack trace to standard error first. If the future is already complete,
 * completeExceptionally leaves it unchanged, so a late run has no effect on the result.
 */
package com.datastax.bdp.gcore.netmsg;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;

/**
 * A runnable that completes the supplied future with a {@link TimeoutException} using the supplied
 * template and tokens.
 */
public class FutureTimeoutEnforcer implements Runnable {
    private final String timeoutMessageTemplate;
    private final CompletableFuture<?> future;
    private final Object[] timeoutTokens;

    public FutureTimeoutEnforcer(
            CompletableFuture<?> future, String timeoutMessageTemplate, Object... timeoutTokens) {
        this.future = future;
        this.timeoutMessageTemplate = timeoutMessageTemplate;
        this.timeoutTokens = timeoutTokens;
    }

    @Override
    public void run() {
        TimeoutException e =
                new TimeoutException(String.format(timeoutMessageTemplate, timeoutTokens));
        e.printStackTrace();
        future.completeExceptionally(e);
    }
}
