package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "preference_extra_options" of a native item: the live PreferenceStorageManager streams
 * "onCurrentPreferences" and "onPreferenceChange" (both String streams), required.
 */
public class NativePreferenceExtras extends NativeOption {
    private static final transient String TAG = "eco-native-options-preference-extras";

    private final Observable<String> onCurrentPreferences;
    private final Observable<String> onPreferenceChange;

    public NativePreferenceExtras(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        onCurrentPreferences = required(source, AdFactory.CURRENT_PREFERENCE_FIELD, NativePreferenceExtras::asStringStream);
        onPreferenceChange = required(source, AdFactory.PREFERENCE_CHANGE_FIELD, NativePreferenceExtras::asStringStream);
        throwIfFailed();
    }

    @SuppressWarnings("unchecked")
    private static Observable<String> asStringStream(Object value) {
        return (Observable<String>) value;
    }

    public Observable<String> getOnCurrentPreferences() {
        return onCurrentPreferences;
    }

    public Observable<String> getOnPreferenceChange() {
        return onPreferenceChange;
    }
}
