package com.obrinex.crosspromonative.options;

import com.obrinex.adfactory.options.AdOption;

/**
 * The value conversions of the native option groups; they read their keys with AdOption's
 * readers.
 */
abstract class NativeOption extends AdOption {
    NativeOption(String tag) {
        super(tag);
    }

    // ---- value conversions ----

    /**
     * A Boolean, a number (non-zero is true, as the 0/1 flags of StandardBannerHandler) or the
     * text "true"/"false".
     */
    static boolean asBoolean(Object value) {
        if (value instanceof Number) {
            // intValue truncates: 0.5 becomes 0 (false), 2 becomes true.
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
            // Other text, including "1" or "yes", is rejected; only a number takes the 0/1 form.
            throw new IllegalArgumentException("not a boolean: " + value);
        }
        // A value of any other type fails the cast, and null fails on unboxing.
        return (Boolean) value;
    }

    /**
     * A "#RRGGBBAA" string ("#RRGGBB" and the named colours of android.graphics.Color.parseColor
     * work too), or an already packed ARGB number.
     */
    static int asColor(Object value) {
        if (value instanceof Number) {
            // Used as is, e.g. 0x80000000 is half-transparent black; fractions are truncated.
            return ((Number) value).intValue();
        }
        // parseColor reads "#AARRGGBB", so the "#RRGGBBAA" text is reordered to alpha first.
        return android.graphics.Color.parseColor(com.obrinex.utils.Color.rgbaToArgb((String) value));
    }

    /**
     * A position such as "top-right" or "bottom-left": the vertical part first, the horizontal
     * part last (crosspromonative.ViewUtils reads it that way). Blank text counts as missing.
     */
    static String asPosition(Object value) {
        String position = ((String) value).trim().toLowerCase();
        if (position.isEmpty()) {
            // Blank text is rejected here rather than stored as an empty position.
            throw new IllegalArgumentException("empty position");
        }
        return position;
    }
}
