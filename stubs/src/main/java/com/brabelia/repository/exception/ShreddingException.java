/*
 * STAND-IN. Part of the stand-in for the second model repository (see EcoreModelShredder).
 */
package com.brabelia.repository.exception;

/**
 * STAND-IN. Thrown by the stand-in second model repository (EcoreModelShredder) when it cannot
 * take a model; shouldRetry tells whether a later try may succeed.
 */
public class ShreddingException extends Exception {

    private static final long serialVersionUID = 1L;

    private final boolean retry;

    public ShreddingException(String message, boolean retry) {
        super(message);
        this.retry = retry;
    }

    public boolean shouldRetry() {
        return retry;
    }
}
