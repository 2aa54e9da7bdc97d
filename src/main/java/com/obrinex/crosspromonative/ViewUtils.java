/*
 * Helpers that give views RelativeLayout parameters and turn position strings such as "top_left"
 * into RelativeLayout rules or Gravity flags.
 */
package com.obrinex.crosspromonative;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

public class ViewUtils {
    public static void setSizeAndPosition(android.view.View view, int width, int height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Same as the two-argument form plus a top margin; sizes and margin are raw pixels.
     */
    public static void setSizeAndPosition(android.view.View view, int width, int height, int marginTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.setMargins(0, marginTop, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Only this overload converts width and height from dp to pixels before adding the two rules;
     * the others take pixels as given.
     */
    public static void setSizeAndPosition(android.view.View view, int width, int height, int horizontal, int vertical) {
        width = getDip(view, width);
        height = getDip(view, height);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(horizontal);
        layoutParams.addRule(vertical);
        view.setLayoutParams(layoutParams);
    }

    /**
     * applyDimension scales by the display density and the cast truncates: 10 dp at density 2.75
     * gives 27.5, then 27.
     */
    private static int getDip(android.view.View view, int width) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, view.getContext().getResources().getDisplayMetrics());
    }

    public static void setSizeAndPosition(android.view.View view, int width, int height, int horizontal, int vertical, int marginTop) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.addRule(horizontal);
        layoutParams.addRule(vertical);
        layoutParams.setMargins(0, marginTop, 0, 0);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Reads the vertical part from the start of the string: "bottom_right" gives
     * ALIGN_PARENT_BOTTOM, and anything not starting with bottom or top centers vertically. A null
     * string throws.
     */
    static int verticalPosition(String position) {
        return position.startsWith("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM
                : position.startsWith("top") ? RelativeLayout.ALIGN_PARENT_TOP
                : RelativeLayout.CENTER_VERTICAL;
    }

    /**
     * Reads the horizontal part from the end of the string: "bottom_right" gives
     * ALIGN_PARENT_RIGHT, and "center" centers horizontally.
     */
    static int horizontalPosition(String position) {
        return position.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT
                : position.endsWith("left") ? RelativeLayout.ALIGN_PARENT_LEFT
                : RelativeLayout.CENTER_HORIZONTAL;
    }

    /**
     * Uses the same prefix rules as verticalPosition but returns Gravity flags.
     */
    static int verticalGravity(String position) {
        return position.startsWith("bottom") ? Gravity.BOTTOM
                : position.startsWith("top") ? Gravity.TOP
                : Gravity.CENTER_VERTICAL;
    }

    static int horizontalGravity(String position) {
        return position.endsWith("right") ? Gravity.RIGHT
                : position.endsWith("left") ? Gravity.LEFT
                : Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Maps false to GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    public static int visible(boolean bool) {
        return bool ? android.view.View.VISIBLE : android.view.View.GONE;
    }
}
