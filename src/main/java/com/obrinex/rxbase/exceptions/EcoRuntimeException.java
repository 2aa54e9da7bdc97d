package com.obrinex.rxbase.exceptions;

/**
 * Base of the SDK's own unchecked errors.
 */
public class EcoRuntimeException extends RuntimeException {

    /**
     * Subclasses share this base so handlers can cast any SDK error to it, as
     * InternalOptionsParser does.
     */
    public EcoRuntimeException(String message) {
        super(message);
    }

    public EcoRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
