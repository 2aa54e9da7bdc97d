package com.obrinex.standardbannerbase.options;

import com.obrinex.adfactory.options.AdOption;

/**
 * The value conversions of the standard banner option groups; they read their keys with AdOption's
 * readers.
 */
abstract class BannerOption extends AdOption {
    BannerOption(String tag) {
        super(tag);
    }

    // ---- value conversions ----

    static boolean asBoolean(Object value) {
        // A value that is not a Boolean throws ClassCastException from the cast.
        return (Boolean) value;
    }
}
