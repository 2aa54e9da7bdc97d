/*
 * Static helpers that present JSON arrays and objects, maps, bitmaps, view touch and click events,
 * and random numbers as RxJava Observables. The JSON helpers emit one element per index over a
 * range of the input's length, so an empty input completes without emitting anything. The view
 * helpers turn a listener into an endless stream through a PublishSubject.
 */
package com.obrinex.sadmanager.utils;

import android.graphics.Bitmap;
import android.view.View;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RxUtils {
    public static Observable<JSONObject> fromJsonArray(JSONArray jsonArray) {
        return Observable.range(0, jsonArray.length())
                .map(i -> jsonArray.getJSONObject(i));
    }

    /**
     * The Class argument is not read; it only gives this overload a signature that differs from
     * the JSONObject one.
     */
    public static Observable<String> fromJsonArray(JSONArray jsonArray, Class<? extends String> aClass) {
        return Observable.range(0, jsonArray.length())
                .map(i -> jsonArray.getString(i));
    }

    /**
     * Each emission is a one-entry map of a key and its value, looking the key up through names()
     * for every index; {"a":1,"b":2} emits {a=1} and {b=2} in the order names() reports.
     */
    public static Observable<Map<String, Object>> parseMapFromJsonObject(JSONObject jsonObject) {
        return Observable.range(0, jsonObject.length())
                .map(i -> Collections.singletonMap(jsonObject.names().get(i).toString(),
                        jsonObject.get(jsonObject.names().get(i).toString())));
    }

    public static Observable<Map<String, Object>> parseMapFromMap(Map<String, Object> jsonMap) {
        return Observable.fromIterable(jsonMap.entrySet())
                .map(i -> Collections.singletonMap(i.getKey(), i.getValue()));
    }

    public static Observable<byte[]> bitmapToByte(Bitmap bitmap) {
        // A new stream is created per subscription, filled with PNG data at quality 100, then
        // emitted as a byte array.
        return Observable.fromCallable(ByteArrayOutputStream::new)
                        .doOnNext(outStream -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream))
                        .map(outStream -> outStream.toByteArray());
    }

    public static Observable<View> viewTouchAsObservable(View v) {
        // Subscribing installs a touch listener that pushes the touched view into the subject and
        // returns true, which consumes the event. concatMap then relays the subject, so the stream
        // never completes by itself. Setting a listener replaces any earlier one on the view, so
        // only the latest subscription receives touches.
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> v.setOnTouchListener((view, motionEvent) -> {
                    subject.onNext(view);
                    return true;
                }))
                .concatMap(subject -> subject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<View> viewClickAsObservable(View v) {
        // Works like the touch version, but with a click listener; the subscription runs on the
        // main thread, where the listener is set.
        return Observable.just(PublishSubject.<View>create())
                .doOnNext(subject -> v.setOnClickListener(view ->
                        subject.onNext(view)))
                .concatMap(subject -> subject)
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Emits one value from 0 to diapason minus 1; a diapason of zero or less makes nextInt throw,
     * and the error reaches the subscriber.
     */
    public static Observable<Integer> randomIntObservable(int diapason) {
        return Observable.just(new Random())
                .subscribeOn(Schedulers.computation())
                .map(random -> random.nextInt(diapason));
    }
}
