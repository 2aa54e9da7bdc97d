/*
 * Runs an in-process event bus over the shared subject Wrapper.events, where each event is a map
 * holding an ID, a SENDER and the published arguments. The publish methods turn an id, a sender
 * and an argument list into one map through makeEvent, then push it through a serialized view of
 * the subject. Each subscribe method filters that same stream by ID. It may narrow the event to
 * its VALUE or SENDER, and it moves delivery to the main, io or computation scheduler. The string
 * constants serve as the event ids and map keys that publishers and subscribers share.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.util.Pair;

import com.obrinex.utils.Logger;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Rx {

    private static final String TAG = "Rx-base";

    //Rewarded
    public static final String REWARDED_FIELD = "rewarded";

    //Interstitial
    public static final String INTERSTITIAL_FIELD = "interstitial";

    //Standard
    public static final String STANDARD_FIELD = "standard";

    //Native
    public static final String NATIVE_FIELD = "native";

    //Offers
    public static final String OFFER_FIELD = "offer";
    public static final String CARROUSEL_FIELD = "carrousel";

    //Fullscreen
    public static final String FULLSCREEN_FIELD = "fullscreen";

    //Launch Screen
    public static final String LAUNCH_SCREEN_FIELD = "launch_screen";

    public static final String BANNER_ID_FIELD = "banner_id";

    //Fields
    public static final String AD_KIND_FIELD = "ad_kind";
    public static final String INDEX = "index";
    public static final String CONTENT_VIEW_FIELD = "content_view";
    public static final String ORDER_FIELD = "order";
    public static final String DATA_PREFERENCE = "data_preference";
    public static final String QUANTITY_FIELD = "quantity";
    public static final String PRICE_FIELD = "price";
    public static final String PRODUCT_ID_FIELD = "product_id";
    public static final String TYPE_FIELD = "type";
    public static final String RECEIPT_FIELD = "receipt";
    public static final String DATA_SIGNATURE = "data_signature";
    public static final String CONTEXT_FIELD = "context";

    //Analytics fields
    public static final String ITEMS = "items";
    public static final String PARAMS = "params";

    //Gdpr
    public static final String GDPR_AUTH = "auth_gdpr";
    public static final String GDPR_SUPPORT = "gdpr_support";
    public static final String GDPR_SUPPORT_DEFAULT_VALUE = "default";
    public static final String GDPR_SUPPORT_CUSTOM_VALUE = "custom";
    public static final String GDPR_SUPPORT_NONE_VALUE = "none";
    public static final String SHOW_POLICY_CONTENT_FIELD = "show_policy_content";
    public static final String SHOW_POLICY_CONTENT_LOCAL_FIELD = "show_policy_content_local";
    public static final String SHOW_REGISTER_POLICY_CONTENT_FIELD = "show_register_policy_content";
    public static final String SHOW_REGISTER_POLICY_CONTENT_LOCAL_FIELD = "show_register_policy_content_local";

    //Analytics
    public static final String ANALYTIC_SYSTEM_EVENT = "analytic_system_event";
    public static final String ANALYTIC_CUSTOM_EVENT = "analytic_custom_event";
    public static final String ANALYTIC_LOG_TIMED_EVENT = "analytic_log_timed_event";
    public static final String ANALYTIC_ERROR_EVENT = "analytic_error_event";
    public static final String ANALYTIC_INNER_LOG_EVENT = "analytic_inner_log_event";
    public static final String ANALYTIC_APP_EVENT = "analytic_app_event";
    public static final String ANALYTIC_LOG_EVENT = "analytic_log_event";
    public static final String ANALYTIC_AD_EVENT = "analytic_ad_event";
    public static final String ANALYTIC_REVENUE_LOG_EVENT = "analytic_revenue_log_event";
    public static final String ANALYTIC_DATA = "analytic_data";
    public static final String ARGUMENTS_FIELD = "arguments";
    public static final String EVENT_NAME = "event_name";

    //GDPR policy
    public static final String POLICY_NONE = "policy_none";
    public static final String POLICY_READY = "policy_ready";
    public static final String POLICY_SHOWN = "policy_shown";
    public static final String POLICY_ACCEPTED = "policy_accepted";
    public static final String POLICY_REVOKED = "policy_revoked";
    public static final String POLICY_CLOSED = "policy_closed";

    //Rx events
    public static final String APP_JSON = "app_json";
    public static final String APP_CONFIG_JSON = "app_config_json";
    public static final String DEFAULT_STORAGE_CONFIG_JSON = "default_storage_config_json";
    public static final String ECO_ERROR = "eco_error";
    public static final String ITEM_REWARDED = "item_rewarded";
    public static final String ITEM_LOADED = "item_loaded";
    public static final String ITEM_FAILED = "item_failed";
    public static final String ITEM_FAILED_TO_SHOW = "item_failed_to_show";
    public static final String ITEM_CLICKED = "item_clicked";
    public static final String ITEM_CLOSED = "item_closed";
    public static final String ITEM_SHOWN = "item_shown";
    public static final String ITEM_COMPLETED = "item_completed";
    public static final String INTERNET_STATUS_ON = "internet_status_on";
    public static final String INTERNET_STATUS_OFF = "internet_status_off";
    public static final String AD_STATUS_CHANGED = "ad_status_changed";
    public static final String APP_START = "app_start";
    public static final String APP_VISIBLE = "app_visible";
    public static final String APP_HIDE = "app_hide";
    public static final String SMART_AD_LOADED = "smart_ad_loaded";
    public static final String UID_KEY = "uid_key";

    //Ads events
    public static final String ADS_SHOW = "ads_show";
    public static final String ADS_CLOSE = "ads_close";
    public static final String ADS_CLICK = "ads_click";

    //Payment
    public static final String PURCHASE_DATA = "purchase_data";
    public static final String SKIP_FLOW = "skip_flow";

    //Inner System Keys
    public static final String SENDER = "sender";
    // makeEvent writes ID and SENDER into every event, and VALUE holds a lone trailing argument;
    // subscribePublisherWithMap strips ID and SENDER out again.
    public static final String ID = "id";
    public static final String VALUE = "value";

    //Logger Keys
    public static final String MODULE = "module";
    public static final String THROWABLE = "throwable";
    public static final String MESSAGE = "message";
    public static final String STACKTRACE = "stacktrace";

    public static final String MAP = "map";

    // Fits only ids whose events always carry a VALUE of type T. A missing VALUE makes map return
    // null, which RxJava rejects with an error, and a value of another type fails the cast; either
    // one ends the subscriber's stream.
    private static <T> Observable<T> subscribeValue(PublishSubject<Map<String, Object>> publishSubject,
                                                    String id, Class<T> clazz) {
        return subscribeInternal(publishSubject, id)
                .map(result -> result.get(VALUE))
                .cast(clazz);
    }

    private static Observable<Map<String, Object>> subscribeInternal(PublishSubject<Map<String, Object>> publishSubject,
                                                                     String id) {
        // The event's ID must never be null, or equals throws inside the filter; the subject is
        // shared, so every subscriber sees every event and keeps only its id. The subscription
        // is made at once, so an event published right after subscribing is not missed.
        return publishSubject
                .filter(event -> event.get(ID).equals(id))
                .toFlowable(BackpressureStrategy.BUFFER)
                .toObservable();
    }

    // For example, subscribe(Rx.APP_JSON, JSONObject.class) yields the JSONObject that was
    // published as the single argument; the id matching runs on the publisher's thread and only
    // delivery moves to the main thread.
    public static <T> Observable<T> subscribe(String id, Class<T> clazz) {
        return subscribeValue(Wrapper.events, id, clazz)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Gives the whole event map, still holding ID and SENDER; it is the same map instance that
    // every other subscriber of the event receives, so it must not be changed.
    public static Observable<Map<String, Object>> subscribe(String id) {
        return subscribeInternal(Wrapper.events, id)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Same stream as subscribe(id), but handed to the io scheduler instead of the main thread.
    public static Observable<Map<String, Object>> subscribeOnIo(String id) {
        return subscribeInternal(Wrapper.events, id)
                .observeOn(Schedulers.io());
    }

    public static <T> Observable<T> subscribeOnIo(String id, Class<T> clazz) {
        return subscribeValue(Wrapper.events, id, clazz)
                .observeOn(Schedulers.io());
    }

    // Same stream as subscribe(id), but handed to the computation scheduler.
    public static Observable<Map<String, Object>> subscribeOnComputation(String id) {
        return subscribeInternal(Wrapper.events, id)
                .observeOn(Schedulers.computation());
    }

    public static <T> Observable<T> subscribeOnComputation(String id, Class<T> clazz) {
        return subscribeValue(Wrapper.events, id, clazz)
                .observeOn(Schedulers.computation());
    }

    // Expects the event's VALUE to be an Activity and delivers it on the main thread, like
    // subscribe(id, clazz).
    public static Observable<Activity> subscribeToLifecycle(String id) {
        return subscribeValue(Wrapper.events, id, Activity.class)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Emits only who sent each matching event; a null sender makes map fail with an error and ends
    // the stream, and a sender that is not a String fails the cast.
    public static Observable<String> subscribePublisher(String id) {
        return subscribeInternal(Wrapper.events, id)
                .map(event -> event.get(SENDER))
                .cast(String.class)
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Pairs the sender with the event's remaining entries; a sender that is not a String fails the
    // cast inside map and ends the stream.
    public static Observable<Pair<String, Map<String, Object>>> subscribePublisherWithMap(String id) {
        return subscribeInternal(Wrapper.events, id)
                .map(event -> {
                    String sender = (String) event.get(SENDER);
                    // Copies into a fresh HashMap because the event map is shared by every
                    // subscriber, so removing keys from it directly would strip them for the
                    // others too; the copy does not keep makeEvent's insertion order.
                    Map<String, Object> map = new HashMap<>();
                    map.putAll(event);
                    // Remove the system fields to avoid repetitive check when needed
                    map.remove(SENDER);
                    map.remove(ID);
                    return Pair.create(sender, map);
                })
                .observeOn(AndroidSchedulers.mainThread());
    }

    // Builds one map per publish: ID first, SENDER second, then the arguments read two at a time
    // as key and value, with an odd last argument stored under VALUE. For example,
    // publish("item_loaded", "Banner", "index", 2, "x") gives {id=item_loaded, sender=Banner,
    // index=2, value=x}. The entries are merged in order into one LinkedHashMap, so a later
    // duplicate key overwrites an earlier one, even ID or SENDER.
    private static Observable<Map<String, Object>> makeEvent(String id, String sender,
                                                             Object... values) {

        // fromArray signals an error on a null element; that error is logged with a report of the
        // arguments and the throwable then goes on as an ordinary item. So ("a", null) becomes
        // {a=throwable}, while (null, "v") leaves a single throwable stored under VALUE. toList
        // always holds the ID and SENDER maps, so the merge loop sees at least one item and
        // takeLast(1) hands out the finished map exactly once.
        return Observable.just(Collections.<String, Object>singletonMap(ID, id))
                .concatWith(Observable.just(Collections.<String, Object>singletonMap(SENDER, sender)))
                .concatWith(Observable.fromArray(values)
                        .doOnError(throwable -> Logger.e(TAG, makeEventExceptionReport(id, sender, values), throwable))
                        .onErrorReturn(throwable -> throwable)
                        .buffer(2)
                        .map(objectList -> {
                            // Keys must be Strings or this cast fails. buffer(2) gives a one-item
                            // list only for the last chunk of an odd argument count, so ["x"]
                            // becomes {value=x}.
                            String key = objectList.size() == 1 ? VALUE : (String) objectList.get(0);
                            Object value = objectList.size() == 1 ? objectList.get(0) : objectList.get(1);
                            return Collections.<String, Object>singletonMap(key, value);
                        })
                )
                .toList()
                .toObservable()
                .concatMap(maps -> Observable.just(new LinkedHashMap<String, Object>())
                        .concatMap(map -> Observable.fromIterable(maps)
                                .doOnNext(map::putAll)
                                .takeLast(1)
                                .map(ignored -> map)));

    }

    // Finds the first null argument. At an even index it sits in a key slot; at an odd index it
    // sits in the value slot of the key just before it. For ("a", null), index 1 is odd, so the
    // report names key 'a'.
    private static String makeEventExceptionReport(String id, String sender,
                                                   Object[] arguments) {
        int keyNameExceptionIndex = -1;
        String args = "[";
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] == null && keyNameExceptionIndex == -1) {
                keyNameExceptionIndex = i;
            }
            args += arguments[i];
            if (i != arguments.length - 1) {
                args += ",";
            }
        }
        args += "]";
        return keyNameExceptionIndex % 2 == 0
                ? "makeEvent(" + id + "," + sender + "," + args + "):\n" + "Keyname is null:"
                : "makeEvent(" + id + "," + sender + "," + args + "):\n" + "Value for key '" + arguments[keyNameExceptionIndex - 1] + "' is null:";
    }

    // Every publish goes through one serialized view of the bus, so events from several threads
    // never reach subscribers at the same time.
    private static final Subject<Map<String, Object>> serializedEvents = Wrapper.events.toSerialized();

    // Emits on the caller's thread, synchronously, so subscribers run before this returns unless
    // they switched scheduler, or another thread is emitting: that thread then delivers it next.
    public static void publish(String id, String sender, Object... values) {
        makeEvent(id, sender, values)
                .subscribe(serializedEvents::onNext);
    }

    // The map is built on the caller's thread, but onNext is posted to the main thread, so this
    // returns before any subscriber sees the event, even when it is called on the main thread.
    public static void publishMainThread(String id, String sender, Object... values) {
        makeEvent(id, sender, values)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(serializedEvents::onNext);
    }
}
