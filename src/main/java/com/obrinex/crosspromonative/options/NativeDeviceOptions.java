package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "device_options" of a native item: "locale" and "region" are required Strings (NativePrepare
 * pushes them into BehaviorSubjects, which reject null).
 */
public class NativeDeviceOptions extends NativeOption {
    private static final transient String TAG = "eco-native-options-device";

    private final String locale;
    private final String region;

    public NativeDeviceOptions(Map<String, Object> optionsMap) {
        super(TAG);
        // Both keys are read from this same observable.
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        locale = required(source, AdFactory.OPT_LOCALE, NativeOption::asString);
        region = required(source, AdFactory.OPT_REGION, NativeOption::asString);
        // Construction ends here with an exception when either key failed, so no instance is
        // returned with a missing locale or region.
        throwIfFailed();
    }

    public String getLocale() {
        return locale;
    }

    public String getRegion() {
        return region;
    }
}
