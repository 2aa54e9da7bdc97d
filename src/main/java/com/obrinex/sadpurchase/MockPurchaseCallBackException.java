package com.obrinex.sadpurchase;

import com.obrinex.rxbase.exceptions.EcoRuntimeException;

/**
 * An observer failed while handling a purchase event.
 */
public class MockPurchaseCallBackException extends EcoRuntimeException {

    /**
     * The cause is required; a null cause throws while the message is built.
     */
    public MockPurchaseCallBackException(Throwable cause) {
        super("Purchase observer failed: " + cause.getMessage(), cause);
    }
}
