/*
 * Relays ad manager events to Unity and exposes static entry points that Unity calls to drive the
 * ad manager. Loading the class registers one listener with SadManager. Each listener callback
 * packs its arguments into a JSON string and passes it with an event name to sendToUnity, which
 * posts delivery onto a Handler and from there into the registered JavaMessageHandler. The Handler
 * is created by the first call to setDelegateHandler or setInternalContent, so events raised
 * before either call are dropped rather than queued. The listener also captures the last banner
 * view, which presentStandardBannerWithParameters needs together with the context stored by
 * setDelegateHandler.
 */
package com.obrinex.unitysadmanager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.obrinex.sadmanager.SAdManagerListener;
import com.obrinex.sadmanager.SadManager;
import com.obrinex.sadmanager.support.SAdManagerStatus;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitySadManager {
    private static final String TAG = "eco-unity-sadmanager";
    /**
     * Receiver of every outgoing event; it is read on the Handler's thread when each posted
     * message runs, so replacing it also affects messages already posted.
     */
    private static JavaMessageHandler javaMessageHandler;
    private static UnityInternalContentProtocol internalMessageHandler;
    /**
     * Created once, on the thread that first calls unityThreadCheck; runOnUnityThread can post
     * only while this is non-null.
     */
    private static Handler unityMainThreadHandler;

    /**
     * Last view reported by standardBannerIsReadyToShow; it stays null until the first banner is
     * ready, and presentStandardBannerWithParameters does nothing while it is null.
     */
    private static View bannerView;
    /**
     * Context from setDelegateHandler, handed to SadManager when a banner is presented.
     */
    private static Context curActivity;

    /**
     * Emits true once the Handler has been created; because the subject is a BehaviorSubject, late
     * subscribers still receive that value, delivered on the Android main thread.
     */
    public static Observable<Boolean> isUnityReady() {
        return isUnityReady.observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Event names sent to Unity; a constant's name() string is the event name, so renaming a
     * constant changes what Unity receives.
     */
    public enum NativeEventName {
        standardBannerIsReady,
        standardBannerCloseButtonClicked,

        fullscreenContentWillAppear,
        fullscreenContentDidDisappear,
        contentViewIsFailedToShow,

        rewardedVideoIsReady,
        rewardedVideoWillAppear,
        rewardedVideoDidDisappear,
        rewardedVideoIsFailedToShow,

        contentIsReady,
        nativeCloseButtonClicked,
        nativeContentIsReadyToShow,
        nativeContentWillAppear,
        nativeContentDidDisappear,
        nativeContentNeedClose,

        shouldShowInternalContent
    }

    private static final BehaviorSubject<Boolean> isUnityReady = BehaviorSubject.create();
    static BehaviorSubject<Boolean> allowedToPresent = BehaviorSubject.createDefault(true);
    static PublishSubject<Map<String, Object>> showStandard = PublishSubject.create();

    /**
     * Turns each ad manager callback into one Unity event; callbacks without arguments send an
     * empty string, the others send a JSON object or array.
     */
    private static final SAdManagerListener sAdManagerListener = new SAdManagerListener() {
            @Override
            public void standardBannerIsReadyToShow(View contentView, Map<String, Object> banner) {
                Logger.d(TAG, "standardBannerIsReadyToShow:" + banner);
                // Stored before the JSON step, so the view is kept even when converting the banner
                // map fails and no event is sent.
                bannerView = contentView;
                try {
                    JSONObject bannerInfo = DictionaryUtils.toJSONObject(banner);
                    sendToUnity(NativeEventName.standardBannerIsReady.name(), bannerInfo.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void standardBannerCloseButtonClicked() {
                Logger.d(TAG, "standardBannerCloseButtonClicked");
                sendToUnity(NativeEventName.standardBannerCloseButtonClicked.name(), "");
            }
            @Override
            public void fullScreenContentWillAppear(String contentType, String contentID) {
                Logger.d(TAG, "fullScreenContentWillAppear: type:" + contentType + "id: " + contentID);
                JSONObject obj = generateJson("contentType", contentType);
                sendToUnity(NativeEventName.fullscreenContentWillAppear.name(), obj.toString());
            }
            @Override
            public void fullScreenContentDidDisappear(String contentType) {
                Logger.d(TAG, "fullscreenContentDidDisappear:" + contentType);
                JSONObject obj = generateJson("contentType", contentType);
                sendToUnity(NativeEventName.fullscreenContentDidDisappear.name(), obj.toString());
            }
            @Override
            public void contentViewIsFailedToShow(String contentType, RuntimeException e) {
                Logger.d(TAG, "contentViewIsFailedToShow:" + e);
                // JSONObject.put drops the key when its value is null, so a null exception message
                // yields an object with only contentType.
                JSONObject obj = generateJson("contentType", contentType, "errorMessage", e.getMessage());
                sendToUnity(NativeEventName.contentViewIsFailedToShow.name(), obj.toString());
            }
            @Override
            public void rewardedVideoIsReadyToShow() {
                Logger.d(TAG, "rewardedVideoIsReadyToShow");
                sendToUnity(NativeEventName.rewardedVideoIsReady.name(), "");
            }
            @Override
            public void rewardedVideoWillAppear() {
                Logger.d(TAG, "rewardedVideoWillAppear");
                sendToUnity(NativeEventName.rewardedVideoWillAppear.name(), "");
            }
            @Override
            public void rewardedVideoDidDisappear(boolean completedView) {
                Logger.d(TAG, "rewardedVideoDidDisappear:" + completedView);
                // Example: a fully watched video sends {"completedView":true}.
                JSONObject obj = generateJson("completedView", completedView);
                sendToUnity(NativeEventName.rewardedVideoDidDisappear.name(), obj.toString());
            }
            @Override
            public void rewardedVideoIsFailedToShow(RuntimeException e) {
                Logger.d(TAG, "rewardedVideoIsFailedToShow:" + e);
                JSONObject obj = generateJson("errorMessage", e.getMessage());
                sendToUnity(NativeEventName.rewardedVideoIsFailedToShow.name(), obj.toString());
            }
            @Override
            public void contentIsReady(List<Map<String, Map<String, Object>>> availableContentPositions) {
                Logger.d(TAG, "contentIsReady:" + availableContentPositions);
                try {
                    // The list is wrapped in a one-element list before conversion, so the array
                    // handed to Unity is built from that wrapper, not from the positions list
                    // directly.
                    JSONArray positions = DictionaryUtils.toJSONArray(Collections.singletonList(availableContentPositions));
                    sendToUnity(NativeEventName.contentIsReady.name(), positions.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void nativeCloseButtonClicked(String nativeEventName) {
                Logger.d(TAG, "nativeCloseButtonClicked:" + nativeEventName);
                JSONObject obj = generateJson("event", nativeEventName);
                sendToUnity(NativeEventName.nativeCloseButtonClicked.name(), obj.toString());
            }
            @Override
            public void nativeContentIsReadyToShow(List<String> nativeEventName) {
                Logger.d(TAG, "nativeContentIsReadyToShow:" + nativeEventName);
                try {
                    // Wrapped the same way as the content positions above.
                    JSONArray nativeNames = DictionaryUtils.toJSONArray(Collections.singletonList(nativeEventName));
                    sendToUnity(NativeEventName.nativeContentIsReadyToShow.name(), nativeNames.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void nativeContentWillAppear(String nativeEventName) {
                Logger.d(TAG, "nativeContentWillAppear:" + nativeEventName);
                JSONObject obj = generateJson("event", nativeEventName);
                sendToUnity(NativeEventName.nativeContentWillAppear.name(), obj.toString());
            }
            @Override
            public void nativeContentDidDisappear(String nativeEventName) {
                Logger.d(TAG, "nativeContentDidDisappear:" + nativeEventName);
                JSONObject obj = generateJson("event", nativeEventName);
                sendToUnity(NativeEventName.nativeContentDidDisappear.name(), obj.toString());
            }
            @Override
            public void nativeContentNeedClose(String nativeEventName) {
                Logger.d(TAG, "nativeContentNeedClose:" + nativeEventName);
                JSONObject obj = generateJson("event", nativeEventName);
                sendToUnity(NativeEventName.nativeContentNeedClose.name(), obj.toString());
            }
        };

    static {
        // Registration happens at class load; callbacks that arrive before the Handler exists
        // reach runOnUnityThread and are discarded.
        SadManager.addSAdManagerListener(sAdManagerListener);
    }

    // Builds a JSON object from alternating key/value arguments; an odd count yields an empty object.
    private static JSONObject generateJson(Object...objects) {
        JSONObject json = new JSONObject();
        try {
            if(objects.length % 2 != 0)
                return json;
            for(int i=0;i<objects.length;i+=2) {
                // Keys are cast to String, so a non-String key throws ClassCastException, which
                // the JSONException catch does not handle; example: ("event", "x") gives
                // {"event":"x"}.
                json.put((String)objects[i], objects[i+1]);
            }
        } catch (JSONException e) {
            // A JSONException stops the loop; pairs already put remain in the returned object.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Call this from the thread that should receive events: the first call here or in
     * setInternalContent creates the Handler with the no-argument constructor, which binds it to
     * the calling thread's Looper.
     */
    public static void setDelegateHandler(JavaMessageHandler _handler, Context context) {
        Log.v(TAG, "setDelegateHandler()");
        javaMessageHandler = _handler;
        curActivity = context;
        unityThreadCheck();
    }

    public static void setInternalContent(UnityInternalContentProtocol _handler) {
        Log.v(TAG, "setInternalDelegateHandler()");
        internalMessageHandler = _handler;
        // The callback returns true right after forwarding the ID and options to Unity, so
        // SadManager gets true whatever Unity later decides.
        SadManager.setInternalContent((contentID, contentOption) -> {
            Logger.d(TAG, "shouldShowInternalContent:" + contentID + "," + contentOption);
            JSONObject obj = generateJson("contentID", contentID, "contentOptions", contentOption);
            sendToUnity(NativeEventName.shouldShowInternalContent.name(), obj.toString());
            return true;
        });
        unityThreadCheck();
    }

    /**
     * Synchronized so that concurrent first calls create one Handler and emit true only once;
     * later calls change nothing.
     */
    private static synchronized void unityThreadCheck() {
        if(unityMainThreadHandler == null) {
            // Emitted before the Handler field is set; subscribers of isUnityReady() receive it
            // later on the main thread.
            isUnityReady.onNext(true);
            unityMainThreadHandler = new Handler();
        }
    }

    protected static void sendToUnity(final String name, final String message) {
        // The null check runs when the posted task executes, so a handler set after posting still
        // receives the message.
        runOnUnityThread(() -> {
            if (javaMessageHandler != null) {
                javaMessageHandler.onMessage(name, message);
            }
        });
    }

    public static void runOnUnityThread(Runnable action) {
        // Drops the action silently when no Handler exists yet or the action is null.
        if(unityMainThreadHandler != null && action != null)
            unityMainThreadHandler.post(action);
    }


    /**
     * Answered directly by SadManager on the calling thread; no event is involved.
     */
    public static boolean isRewardedVideoReadyToShow() {
        return SadManager.isRewardedVideoReadyToShow();
    }

    public static void setAdStatus(String statusString) {
        // Unknown names give null here; the request is logged with the current status and nothing
        // changes.
        SAdManagerStatus status = SAdManagerStatus.get(statusString);
        if(status == null) {
            Logger.e(TAG, "Ad status with name " + statusString + " not found!\n Current status : " + getAdStatus());
            return;
        }
        SadManager.setAdStatus(status);
    }

    public static String getAdStatus() {
        return SadManager.getAdStatus().get();
    }

    public static void presentStandardBannerWithParameters(String bannerParameters) {
        // Without a banner view from the listener there is nothing to present, so the call returns
        // silently.
        if(bannerView == null ) return;
        Map<String, Object> parameters = null;
        if(bannerParameters != null) {
            // Example: "{\"size\":1}" becomes a map with size 1; malformed JSON or a failing
            // conversion yields an empty map, while a null string passes null parameters through.
            parameters = Single.just(bannerParameters)
                    .map(JSONObject::new)
                    .map(DictionaryUtils::toMap)
                    .onErrorReturnItem(new HashMap<>())
                    .blockingGet();
        }
        SadManager.presentStandardBannerWithParameters(bannerView, curActivity, parameters);
    }

    public static boolean isContentReadyForEventWithName(String nativeEventName, String eventParameters) {

        // Here the fallback comes before toMap: unparsable input is logged and replaced by an
        // empty JSONObject, but an error inside toMap is not caught and propagates out of
        // blockingGet.
        Map<String, Object> parameters = Single.fromCallable(() -> new JSONObject(eventParameters))
                .doOnError(throwable -> Logger.e(TAG, "error parse parameters in isContentReadyForEventWithName: " + throwable.getMessage()))
                .onErrorReturnItem(new JSONObject())
                .map(DictionaryUtils::toMap)
                .blockingGet();

        return SadManager.isContentReadyForEventWithName(nativeEventName, parameters);
    }

    public static void closeInternalContent() {
        SadManager.closeInternalContent();
    }

    public static void dismissStandardBanner() {
        // bannerView is left set, so a later present call reuses the last reported view.
        SadManager.dismissStandardBanner();
    }

}
