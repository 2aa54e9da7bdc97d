package com.obrinex.sadpurchase;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

/**
 * A purchase event arrived while no observer was registered.
 */
public class NoSubscribersException extends EcoRuntimeException {

    /**
     * The event name survives only inside the message.
     */
    public NoSubscribersException(String event) {
        super("No observers for " + event);
    }
}
