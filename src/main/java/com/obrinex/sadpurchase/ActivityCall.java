package com.obrinex.sadpurchase;

import android.app.Activity;

/**
 * Activity lifecycle hooks of the purchase manager and its store helper.
 */
interface ActivityCall {

    /**
     * StoreHelper leaves both hooks empty.
     */
    void onResumed(Activity activity);

    void onStopped(Activity activity);
}
