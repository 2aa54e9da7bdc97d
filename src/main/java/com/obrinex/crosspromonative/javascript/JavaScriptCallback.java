package com.obrinex.crosspromonative.javascript;

import io.reactivex.Observable;

/**
 * The calls the native page makes into the app.
 */
public interface JavaScriptCallback {

    /**
     * The product name the page asks to buy.
     */
    Observable<String> onPurchase();

    /**
     * Each emission is only a signal of the call. The value carries no data, here and for
     * onNeedClose.
     */
    Observable<?> onRestorePurchases();

    Observable<?> onNeedClose();

    /**
     * The preference keys the page asks for, as JSON array text.
     */
    Observable<String> onGetPreferences();

    /**
     * The preferences the page stores, as JSON object text.
     */
    Observable<String> onSetPreferences();
}
