/*
 * Wraps any throwable and puts its toString into the message.
 */
package com.obrinex.rxbase.exceptions;

public class UnexpectedEcoException extends EcoRuntimeException {

    public UnexpectedEcoException(Throwable cause) {
        super("Unexpected error: " + cause, cause);
    }
}
