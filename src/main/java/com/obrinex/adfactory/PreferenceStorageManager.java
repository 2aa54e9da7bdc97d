/*
 * Keeps one shared instance that connects a preference store to two Rx message channels. Once the
 * first activity arrives, init registers a store listener and subscribes to "get_preference" and
 * "set_preference" messages. Get requests are answered on onCurrentPreferences with a JSON string
 * of the requested stored entries. Set requests carry a JSON object string that toMap turns into
 * maps and lists before it is stored. Store changes are announced on onPreferenceChange.
 */
package com.obrinex.adfactory;

import android.app.Activity;
import android.content.Context;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.preferences.PreferenceStorageListener;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceStorageManager {

    private static PreferenceStorageManager instance = null;
    private static final String TAG = "eco-fs-preference";
    /**
     * Emits an empty string on each store change, so subscribers learn that something changed but
     * not which key.
     */
    private PublishSubject<String> onPreferenceChange = PublishSubject.create();
    private PublishSubject<String> onCurrentPreferences = PublishSubject.create();

    private PreferenceStorageManager(BehaviorSubject<Activity> onCurrentActivity) {
        PreferenceStorageListener listener = new PreferenceStorageListener() {
            @Override
            public void onPreferenceChange(String s) {
                onPreferenceChange.onNext("");
            }
        };


        // take(1) makes init run once, for the first activity the subject holds or emits; later
        // activities are ignored, and if the subject never emits, neither channel is subscribed.
        onCurrentActivity.take(1)
                .doOnNext(activity -> init(activity, listener))
                .subscribe();
    }

    /**
     * Only the first caller's subject is used; later arguments are ignored once the instance
     * exists.
     */
    public synchronized static PreferenceStorageManager getInstance(BehaviorSubject<Activity> onCurrentActivity) {
        if (instance == null) {
            instance = new PreferenceStorageManager(onCurrentActivity);
        }
        return instance;
    }

    /**
     * Recursively converts JSON into plain collections: objects become maps, arrays become lists,
     * and other values are kept as get returns them, e.g. {"a":[1,{"b":2}]} becomes a -> [1,
     * {b=2}].
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Keeps element order and calls toMap for nested objects, so the two methods together handle
     * any nesting depth.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }


    public PublishSubject<String> getOnPreferenceChange() {
        return onPreferenceChange;
    }

    public PublishSubject<String> getOnCurrentPreferences() {
        return onCurrentPreferences;
    }

    /**
     * get_preference expects "value" to be a List of keys; stored entries are filtered to those
     * keys, so unknown keys are simply absent. The entries are written into one JSONObject, and
     * takeLast(1) waits for the last write so the object is serialized once, complete; if no key
     * matches, nothing is published. set_preference expects a JSON object string. A failed cast or
     * parse ends that subscription through its error handler, so later messages on that channel go
     * unanswered.
     */
    private void init(Context context, PreferenceStorageListener listener) {
        // 1. Subscribe preferenceStorage changes
        PreferenceStorage.addListener(context, PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT, listener);

        // 2. Respond with the requested current preferences
        Rx.subscribe("get_preference")
                .map(hashMap -> hashMap.get("value"))
                .cast(List.class)
                .doOnError(throwable -> Logger.e(TAG, throwable.getMessage()))
                .flatMap(keysToSend -> Observable.fromIterable(PreferenceStorage.getAllMap(context, PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT).entrySet())
                    .filter(entry -> keysToSend.contains(entry.getKey()))
                    .toList()
                    .toObservable()
                )
                .flatMap(filteredEntrySet -> Observable
                    .just(new JSONObject())
                    .flatMap(jsonObject -> Observable
                        .fromIterable(filteredEntrySet)
                        .map(entry -> convertEntryToJsonIfPossible(entry))
                        .doOnNext(entry -> jsonObject.put(entry.getKey(), entry.getValue()))
                        .takeLast(1)
                        .map(b -> jsonObject.toString())
                    )
                )
                .doOnNext(prefs -> onCurrentPreferences.onNext(prefs))
                .subscribe(
                    prefs -> Logger.d(TAG,"getpreference: " + prefs),
                    err ->  Wrapper.ecoErrorSend(TAG, err)
            );

        // 3. Store new preferences
        Rx.subscribe("set_preference")
                .map(hashMap -> hashMap.get("value"))
                .cast(String.class)
                .doOnError(throwable -> Logger.e(TAG, throwable.getMessage()))
                .map(s -> new JSONObject(s))
                .map(jsonObject -> toMap(jsonObject))
                .doOnNext(newMap -> PreferenceStorage.putMap(context, PreferenceStorage.CROSSPROMO_FS_ENVIRONMENT, newMap))
                .subscribe(
                    newMap -> Logger.d(TAG,"setpreference: " + newMap.toString()),
                    err -> Wrapper.ecoErrorSend(TAG, err)
                );
    }

    // Convert string value of json string to JSONObject if conversion's possible
    private Map.Entry<String, ?> convertEntryToJsonIfPossible(Map.Entry<String, ?> entry) {
        // A stored string such as {"x":1} is replaced by a JSONObject, so the reply nests it
        // rather than quoting it.
        String value = entry.getValue().toString();
        // On a parse error the original string stays in place.
        if(value.trim().startsWith("{")) {
            try {
                ((Map.Entry) entry).setValue(new JSONObject(value));
            }
            catch(JSONException ex) {
                // Ignore
            }
        }
        // Array text such as [1,2] becomes a JSONArray the same way.
        if(value.trim().startsWith("[")) {
            try {
                ((Map.Entry) entry).setValue(new JSONArray(value));
            }
            catch(JSONException ex) {
                // Ignore
            }
        }
        // The same entry object is returned, changed in place when parsing succeeded.
        return entry;
    }
}
