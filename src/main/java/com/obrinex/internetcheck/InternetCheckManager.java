/*
 * Connection listeners, state listeners and receivers are kept in concurrent collections, so they
 * can be added while probes run on io threads. A one-off check and each tick of the periodic check
 * both go through checks. checks runs the HTTP probe on an io thread and reports the result to
 * every connection listener on that thread. At most one periodic check runs at a time, because
 * starting one first disposes the previous one.
 */
package com.obrinex.internetcheck;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Checks that a host answers over HTTP, off the main thread, and tells each listener either
 * onInternetConnectionSucceeded or onInternetConnectionNotEstablished. With no host given, the
 * SDK's own config server (acs.main_acs_domain of app_config.json) is the host. While a receiver
 * is registered, connectivity changes are told to the provider state listeners as 0 (not
 * connected), 1 (wifi or another connection) or 2 (mobile).
 */
public class InternetCheckManager extends Wrapper {
    private static final String TAG = "eco-internetcheck";
    private static final int TIMEOUT_MILLIS = 5000;

    public interface InternetProviderStateListener {
        void onStateChanged(int state);
    }

    private final List<InternetConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final List<InternetProviderStateListener> stateListeners = new CopyOnWriteArrayList<>();
    /**
     * Keyed by context, so each context holds one receiver. Registering a context twice does
     * nothing, and so does unregistering a context that was never registered.
     */
    private final Map<Context, BroadcastReceiver> receivers = new ConcurrentHashMap<>();
    private Disposable periodicCheck;

    public void addInternetConnectionListener(InternetConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void addInternetProviderStateListener(InternetProviderStateListener listener) {
        stateListeners.add(listener);
    }

    public void registerReceiver(Context context) {
        if (receivers.containsKey(context)) {
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The state is read when the broadcast arrives, not taken from the intent, so
                // listeners get the active network at that moment.
                int state = providerState(ctx);
                for (InternetProviderStateListener listener : stateListeners) {
                    listener.onStateChanged(state);
                }
            }
        };
        receivers.put(context, receiver);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unregisterReceiver(Context context) {
        BroadcastReceiver receiver = receivers.remove(context);
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
    }

    public void checkInternetAccess() {
        // Only the first emission of the app config is used. If the config has no "acs" object,
        // optJSONObject returns null and the resulting NullPointerException goes to the error
        // logger, so no check runs.
        appConfigJson
                .take(1)
                .map(config -> config.optJSONObject("acs").optString("main_acs_domain"))
                .subscribe(this::checkInternetAccess,
                        (Throwable e) -> Logger.e(TAG, "no host to check", e));
    }

    public void checkInternetAccess(String host) {
        checks(host).subscribe();
    }

    public synchronized void startInternetChecking(String host, int intervalSeconds) {
        stopInternetChecking();
        // The initial delay of 0 makes the first probe run at once, then once every
        // intervalSeconds. concatMap waits for each probe to finish, so probes never overlap, and
        // ticks that arrive during a slow probe wait their turn.
        periodicCheck = Observable.interval(0, intervalSeconds, TimeUnit.SECONDS, Schedulers.io())
                .concatMap(tick -> checks(host))
                .subscribe();
    }

    public synchronized void stopInternetChecking() {
        if (periodicCheck != null) {
            periodicCheck.dispose();
            periodicCheck = null;
        }
    }

    private Observable<Boolean> checks(String host) {
        // Nothing runs until the result is subscribed, and each subscription makes a fresh probe.
        return Observable.fromCallable(() -> isReachable(host))
                .subscribeOn(Schedulers.io())
                .doOnNext(reachable -> {
                    for (InternetConnectionListener listener : connectionListeners) {
                        if (reachable) {
                            listener.onInternetConnectionSucceeded();
                        } else {
                            listener.onInternetConnectionNotEstablished();
                        }
                    }
                });
    }

    /**
     * Any HTTP answer, whatever its status, means the host is reachable.
     */
    private static boolean isReachable(String host) {
        try {
            String url = host.contains("://") ? host : "http://" + host;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // getResponseCode forces the connection and the request. A 404 or 500 still
                // returns true. Only a failed connection, a timeout, a malformed URL or a null
                // host reaches the catch.
                connection.getResponseCode();
                return true;
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            Logger.d(TAG, "not reachable: " + host + ": " + e);
            return false;
        }
    }

    private static int providerState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Any connected type other than TYPE_MOBILE, such as wifi or ethernet, counts as 1.
        return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
    }
}
