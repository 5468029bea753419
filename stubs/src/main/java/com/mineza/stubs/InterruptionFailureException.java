/*
 * Stand-in for the gateway's interruption error: what interruptWith(failure) fails the policy chain with.
 */
package com.mineza.stubs;

import io.gravitee.gateway.reactive.api.ExecutionFailure;

public final class InterruptionFailureException extends RuntimeException {

    private final transient ExecutionFailure failure;

    public InterruptionFailureException(ExecutionFailure failure) {
        super(failure.message());
        this.failure = failure;
    }

    public ExecutionFailure failure() {
        return failure;
    }
}
