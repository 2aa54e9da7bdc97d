/*
 * Converts dips to whole pixels; for example, 50 dips at density 2.0 gives 100.
 */
package com.obrinex.utils;

import android.content.Context;

public final class Dips {

    private Dips() {
    }

    public static int dipsToIntPixels(float dips, Context context) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }
}
