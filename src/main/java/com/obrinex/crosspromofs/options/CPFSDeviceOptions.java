/*
 * Reads an offer's device locale and region from its options map into two String fields, each
 * through a required read; throwIfFailed runs only after both keys have been read, and the getters
 * return the stored values.
 */
package com.obrinex.crosspromofs.options;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.sadmanager.utils.RxUtils;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "device_options" of an offer: "locale" and "region" are required Strings.
 */
public class CPFSDeviceOptions extends CPFSOption {
    private static final transient String TAG = "eco-cpfs-options-device";

    private final String locale;
    private final String region;

    public CPFSDeviceOptions(Map<String, Object> optionsMap) {
        super(TAG);
        Observable<Map<String, Object>> source = RxUtils.parseMapFromMap(optionsMap);
        locale = required(source, AdFactory.OPT_LOCALE, CPFSOption::asString);
        region = required(source, AdFactory.OPT_REGION, CPFSOption::asString);
        throwIfFailed();
    }

    public String getLocale() {
        return locale;
    }

    public String getRegion() {
        return region;
    }
}
