package com.obrinex.utils;

import android.view.View;
import android.view.ViewGroup;

public final class Views {

    private Views() {
    }

    /**
     * Detaches the view from its parent; a null view or one without a parent is left as it is.
     */
    public static void removeFromParent(View view) {
        // instanceof also rejects a null parent. A window's root view has a parent that is not a
        // ViewGroup, so it stays attached.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
