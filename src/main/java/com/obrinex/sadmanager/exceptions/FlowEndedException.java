package com.obrinex.sadmanager.exceptions;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

/**
 * The flow has no steps left.
 */
public class FlowEndedException extends EcoRuntimeException {

    /**
     * The message is fixed and there is no cause.
     */
    public FlowEndedException() {
        super("Flow ended: no items left");
    }
}
