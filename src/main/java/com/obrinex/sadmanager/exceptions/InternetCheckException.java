/*
 * Wraps a failed internet check, putting a fixed prefix before the cause's message and keeping the
 * cause.
 */
package com.obrinex.sadmanager.exceptions;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

public class InternetCheckException extends EcoRuntimeException {

    public InternetCheckException(Throwable cause) {
        super("Internet check failed: " + cause.getMessage(), cause);
    }
}
