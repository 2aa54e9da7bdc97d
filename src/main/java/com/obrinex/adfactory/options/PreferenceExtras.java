/*
 * Reads the two preference streams from the options map once, when the object is built, and keeps
 * them for the getters. A missing key, or a value that is not an Observable, is recorded by
 * required. throwIfFailed then turns it into a RuntimeException, so no instance is ever built with
 * a null stream.
 */
package com.obrinex.adfactory.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "preference_extra_options" of an offer or a native item: the live PreferenceStorageManager
 * streams "onCurrentPreferences" and "onPreferenceChange" (both String streams), required.
 */
public abstract class PreferenceExtras extends AdOption {

    private final Observable<String> onCurrentPreferences;
    private final Observable<String> onPreferenceChange;

    protected PreferenceExtras(String tag, Map<String, Object> optionsMap) {
        super(tag);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        onCurrentPreferences = required(source, AdFactory.CURRENT_PREFERENCE_FIELD, PreferenceExtras::asStringStream);
        onPreferenceChange = required(source, AdFactory.PREFERENCE_CHANGE_FIELD, PreferenceExtras::asStringStream);
        // Must follow both reads, because each read only records its failure and returns null;
        // without this call a missing key would leave a null field and the object would be built
        // anyway.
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
