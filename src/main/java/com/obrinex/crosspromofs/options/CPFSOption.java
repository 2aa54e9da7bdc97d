package com.obrinex.crosspromofs.options;

import android.widget.RelativeLayout;

import com.obrinex.adfactory.options.AdOption;

/**
 * The value conversions of the crosspromofs option groups; they read their keys with AdOption's
 * readers.
 */
abstract class CPFSOption extends AdOption {
    CPFSOption(String tag) {
        super(tag);
    }

    // ---- value conversions ----

    static boolean asBoolean(Object value) {
        // The unboxing cast throws ClassCastException for a non-Boolean and NullPointerException
        // for null.
        return (Boolean) value;
    }

    /**
     * A "#RRGGBBAA" string.
     */
    static int asColor(Object value) {
        // parseColor reads "#AARRGGBB", so the alpha is moved to the front first. An unparsable
        // string throws IllegalArgumentException.
        return android.graphics.Color.parseColor(com.obrinex.utils.Color.rgbaToArgb((String) value));
    }

    // ---- positions such as "top-right" or "bottom-left" ----

    /**
     * The vertical part comes first: "top…" or "bottom…"; anything else centres vertically.
     */
    static int verticalPosition(String position) {
        // Only prefixes are checked, so "top" alone and "topright" also align to the top, and
        // "center" centres.
        return position.startsWith("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : position.startsWith("top") ? RelativeLayout.ALIGN_PARENT_TOP
                : RelativeLayout.CENTER_VERTICAL;
    }

    /**
     * The horizontal part comes last: "…right" or "…left" (LEFT/RIGHT verbs, not START/END, as
     * OfferActivity compares with them); anything else centres horizontally.
     */
    static int horizontalPosition(String position) {
        // Only suffixes are checked, so "center" or a bare "top" centres horizontally.
        return position.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT
                : position.endsWith("left") ? RelativeLayout.ALIGN_PARENT_LEFT
                : RelativeLayout.CENTER_HORIZONTAL;
    }
}
