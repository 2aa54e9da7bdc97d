/*
 * Reads screen facts from the context's resources. A tablet is a device whose smallest width is at
 * least 600dp, the width is in pixels, and the orientation is the Configuration constant.
 */
package com.obrinex.utils.info;

import android.content.Context;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}
