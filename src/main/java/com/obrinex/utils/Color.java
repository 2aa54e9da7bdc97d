package com.obrinex.utils;

public final class Color {

    private Color() {
    }

    /**
     * "#RRGGBBAA" becomes "#AARRGGBB", the order android.graphics.Color.parseColor reads;
     * any other form is returned as it is.
     */
    public static String rgbaToArgb(String rgba) {
        // Length 9 means '#' plus eight digits. "#RRGGBB" passes through unchanged, and the digits
        // are not checked.
        if (rgba == null || rgba.length() != 9 || rgba.charAt(0) != '#') {
            return rgba;
        }
        // "#11223344" becomes "#44112233": the last two digits move to the front.
        return "#" + rgba.substring(7) + rgba.substring(1, 7);
    }
}
