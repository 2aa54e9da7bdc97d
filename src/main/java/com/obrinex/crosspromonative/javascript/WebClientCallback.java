package com.obrinex.crosspromonative.javascript;

import io.reactivex.subjects.PublishSubject;

/**
 * What OfferWebViewClient reports about the page it serves. NativePrepare implements it.
 */
public interface WebClientCallback {

    /**
     * Gets a value each time the page finishes loading.
     */
    PublishSubject<Integer> onFinishLoad();

    /**
     * Gets the error code when the page itself cannot be loaded.
     */
    PublishSubject<Integer> onError();

    /**
     * Gets a value when the page's first frame becomes visible (API 23+).
     */
    PublishSubject<Integer> onShow();
}
