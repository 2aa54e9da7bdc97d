/*
 * Callback that takes one message, given by event name and type name.
 */
package com.obrinex.unitysadpurchase;

public interface JavaMessageHandler {
    void onMessage(String nameEvent, String nameType);
}
