/*
 * Wraps a failed config request with a message that names the domain and gives the cause's
 * message, so cause must not be null.
 */
package com.obrinex.acsconfig.exception;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

/**
 * A config request to one ACS domain failed.
 */
public class ACSConfigRequestException extends EcoRuntimeException {

    public ACSConfigRequestException(String domain, Throwable cause) {
        super("ACS request to " + domain + " failed: " + cause.getMessage(), cause);
    }

    /**
     * Also marks the domain, e.g. (true, d, e) gives "ACS request to d (main) failed: " followed
     * by e's message.
     */
    public ACSConfigRequestException(boolean isMainDomain, String domain, Throwable cause) {
        super("ACS request to " + domain + (isMainDomain ? " (main)" : " (reserve)") + " failed: " + cause.getMessage(), cause);
    }
}
