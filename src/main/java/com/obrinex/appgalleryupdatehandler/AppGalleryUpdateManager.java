package com.obrinex.appgalleryupdatehandler;

import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import store.update.UpdateClient;

/**
 * At the first activity, asks the store's update service whether an update of the app exists,
 * and when one does, lets the service show its update prompt over that activity.
 */
public class AppGalleryUpdateManager extends Wrapper {
    private static final String TAG = "AppGalleryUpdateManager";

    public AppGalleryUpdateManager() {
        // take(1) runs the check once per manager, at the first activity; later activities get no
        // prompt.
        activity.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(first -> {
                    UpdateClient client = UpdateClient.getClient(first);
                    client.checkUpdate(updateAvailable -> {
                        Logger.d(TAG, "update available: " + updateAvailable);
                        if (updateAvailable) {
                            // Shown by the client made for the first activity, which the callback
                            // still holds.
                            client.showUpdatePrompt();
                        }
                    });
                }, error -> Logger.e(TAG, error));
    }
}
