/*
 * Bridges one shared InternetCheckManager to Unity. When the class loads, it attaches listeners
 * that turn connectivity results and provider-state changes into named events, and it ties
 * receiver registration to activity start and stop. Events are posted to the handler created in
 * setDelegateHandler and then passed to whichever JavaMessageHandler is current. The check methods
 * only forward to the manager.
 */
package com.obrinex.unityiternetcheck;

import android.os.Handler;

import com.obrinex.internetcheck.InternetCheckManager;
import com.obrinex.internetcheck.InternetConnectionListener;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public class UnityInternetCheck {

    /**
     * Single manager used by every static method and by the listeners attached in the static
     * block.
     */
    private static InternetCheckManager internetCheckManager = new InternetCheckManager();

    /**
     * Delegate to receive events from Android.
     */
    private static JavaMessageHandler javaMessageHandler;
    /**
     * Used to store Unity's main thread handler since we'll receive event messages from background threads.
     * Sending messages back to Unity needs to run within Unity's main thread (UI thread).
     */
    private static Handler unityMainThreadHandler;

    final static String TAG = "eco-unity-internetcheck";

    /**
     * The name() strings of these constants are sent to Unity as message names.
     */
    public enum NativeEventName {connectionSucceeded, connectionNotEstablished, connectionStateChanged}
    /**
     * Maps the integer state from the provider-state listener to the name sent as message data.
     */
    public enum ConnectionName {
        TYPE_NOT_CONNECTED(0),
        TYPE_WIFI(1),
        TYPE_MOBILE(2);

        private final int id;
        ConnectionName(int id) { this.id = id; }

        /**
         * Filled once from values() in the static block below, keyed by id.
         */
        private static Map<Integer, ConnectionName> map = new HashMap<Integer, ConnectionName>();

        static {
            for (ConnectionName connectionName : ConnectionName.values()) {
                map.put(connectionName.id, connectionName);
            }
        }

        /**
         * Overloads the enum's built-in valueOf(String) with a lookup by int: valueOf(1) gives
         * TYPE_WIFI, and any id other than 0, 1 or 2 gives null.
         */
        public static ConnectionName valueOf(int _id) {
            return map.get(_id);
        }
    }

    static {
        // Runs once at class load, so these listeners are attached once, however often the public
        // methods are called.
        internetCheckManager.addInternetConnectionListener(new InternetConnectionListener() {
            @Override
            public void onInternetConnectionSucceeded() {
                Logger.d(TAG, NativeEventName.connectionSucceeded.name());
                // Success and failure events carry an empty string as data.
                sendToUnity(NativeEventName.connectionSucceeded.name(), "");
            }

            @Override
            public void onInternetConnectionNotEstablished() {
                Logger.d(TAG, NativeEventName.connectionNotEstablished.name());
                sendToUnity(NativeEventName.connectionNotEstablished.name(), "");
            }
        });

        internetCheckManager.addInternetProviderStateListener((state) -> {
            Logger.d(TAG, NativeEventName.connectionStateChanged.name());
            // The data is the constant's name for the reported state; for example, state 2 sends
            // TYPE_MOBILE.
            sendToUnity(NativeEventName.connectionStateChanged.name(), ConnectionName.valueOf(state).name());
        });

        // Registers the manager's receiver with each activity that starts and unregisters it on
        // stop. The work happens in doOnNext, so the onNext consumers are empty, and errors are
        // wrapped in a RuntimeException and passed to Wrapper.ecoErrorSend.
        ActivityCallback.onStarted
            .doOnNext(activity -> internetCheckManager.registerReceiver(activity))
            .subscribe(
            activity -> {},
            (Throwable throwable) -> Wrapper.ecoErrorSend("sadmanager", new RuntimeException(throwable)));

        ActivityCallback.onStop
            .doOnNext(activity -> internetCheckManager.unregisterReceiver(activity))
            .subscribe(
            activity -> {},
            (Throwable throwable) -> Wrapper.ecoErrorSend("sadmanager", new RuntimeException(throwable)));
    }

    /**
     * Sends a message to Unity.
     */
    protected static void sendToUnity(final String messageName, final String messageData) {
        runOnUnityThread(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs rather than when it is posted, so if the delegate
                // is set to null in between, nothing is delivered.
                if (javaMessageHandler != null) {
                    javaMessageHandler.onMessage(messageName, messageData);
                }
            }
        });
    }

    /**
     * Runs a runnable within Unity's main thread (UI thread).
     */
    public static void runOnUnityThread(final Runnable runnable) {
        // Until setDelegateHandler creates the handler, runnables are dropped without being
        // queued, so events raised before then are lost.
        if (unityMainThreadHandler != null && runnable != null) {
            unityMainThreadHandler.post(runnable);
        }
    }

    public static void setDelegateHandler(JavaMessageHandler delegate) {
        javaMessageHandler = delegate;
        // The no-argument Handler binds to the Looper of the calling thread, so the first call
        // must come from the thread that should receive messages; later calls only replace the
        // delegate.
        if (unityMainThreadHandler == null) {
            unityMainThreadHandler = new Handler();
        }
    }

    /**
     * These methods only forward to the shared manager and return nothing; the listeners attached
     * in the static block are the route shown here by which events reach Unity.
     */
    public static void checkInternetAccess()
    {
        internetCheckManager.checkInternetAccess();
    }

    public static void checkInternetAccess(String host)
    {
        internetCheckManager.checkInternetAccess(host);
    }

    public static void startInternetChecking(String host, int intervalSeconds)
    {
        internetCheckManager.startInternetChecking(host, intervalSeconds);
    }

    public static void stopInternetChecking()
    {
        internetCheckManager.stopInternetChecking();
    }
}
