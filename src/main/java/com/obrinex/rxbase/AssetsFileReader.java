/*
 * On the first activity creation, reads two JSON config files from assets on the io scheduler and
 * publishes each parsed JSONObject through Rx.publish under its own key. A read or parse failure
 * is turned into an empty stream, so nothing is published for that file. init must be called
 * before that first creation, because onCreated does not replay past events.
 */
package com.obrinex.rxbase;

import com.obrinex.utils.AssetsUtils;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

public class AssetsFileReader {

    private static final String TAG = "AssetsFileReader";
    private static final String SMART_PREFERENCE = "smart_preference";

    static void init() {

        // take(1) limits reading to the first created activity, whose Context the assets are read
        // through.
        ActivityCallback.onCreated
            .observeOn(Schedulers.io())
            .take(1)
            .map(a -> AssetsUtils.getAllFileData(a, "app_config.json"))
            .concatMap(s -> Observable.fromCallable(() -> new JSONObject(s)))
            .onErrorResumeNext(Observable.empty())
            .subscribe(j -> Rx.publish("app_config_json", TAG, j),
                e -> { throw new OnErrorNotImplementedException(e); });

        ActivityCallback.onCreated
                .observeOn(Schedulers.io())
                .take(1)
                .map(a -> AssetsUtils.getAllFileData(a, "default_storage_config.json"))
                .concatMap(s -> Observable.fromCallable(() -> new JSONObject(s)))
                .onErrorResumeNext(Observable.empty())
                .subscribe(j -> Rx.publish("default_storage_config_json", TAG, j),
                        e -> { throw new OnErrorNotImplementedException(e); });

    }
}
