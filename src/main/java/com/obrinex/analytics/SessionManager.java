package com.obrinex.analytics;

import android.app.Activity;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Counts the app's sessions: one starts at the first activity and one each time the app comes
 * back to the foreground. The number is kept in preferences and sent with every analytic event.
 */
class SessionManager {
    private static final String TAG = "eco-analytic-base-sm";
    private static final String SESSION_NUMBER = "session_number";
    /**
     * Mirrors the stored value after each startSession and is not read back from preferences
     * otherwise.
     */
    private static int sessionNumber;

    /**
     * A null activity, as at app start, lets the first session begin at the first resumed one.
     */
    static void init(Activity activity) {
        (activity != null ? Observable.just(activity) : ActivityCallback.onResumed.take(1))
                .mergeWith(ComponentCallback.onForeground)
                .subscribe(SessionManager::startSession);
    }

    private static void startSession(Activity activity) {
        // Read, increment, write: the stored count goes from 0 to 1 at the first session and from
        // 1 to 2 at the next foreground, and it survives restarts.
        sessionNumber = PreferenceStorage.getInt(activity, "data_preference", SESSION_NUMBER, 0) + 1;
        PreferenceStorage.putInt(activity, "data_preference", SESSION_NUMBER, sessionNumber);
        Logger.d(TAG, "session: " + sessionNumber);
    }

    /**
     * {"SessionManager": {"session_number": n}}, never null; n is 0 before the first session.
     */
    static JSONObject getSessionsJson() {
        return new JSONObject(Collections.singletonMap("SessionManager",
                new JSONObject(Collections.singletonMap(SESSION_NUMBER, sessionNumber))));
    }
}
