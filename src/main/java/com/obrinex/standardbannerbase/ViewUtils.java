/*
 * Static helpers that turn position strings into RelativeLayout rules or Gravity flags and build
 * new RelativeLayout.LayoutParams carrying those rules. They also size a container around content
 * plus a close cross, and set the cross's visibility. The parse methods return the rule constants
 * that the position methods take as int arguments, and no state is kept between calls.
 */
package com.obrinex.standardbannerbase;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.obrinex.utils.info.DeviceInfo;

public class ViewUtils {
    private static final String TAG = "eco-standard-base-view-utils";

    /**
     * Builds new params from the input's width and height only, so the input's margins and rules
     * are not carried over and the input itself is left untouched.
     */
    public static LayoutParams applyCrossPosition(LayoutParams layoutParams, int horizontalPos, int verticalPos){
        LayoutParams newLayoutParams =
                new LayoutParams(layoutParams.width, layoutParams.height);
        newLayoutParams.addRule(horizontalPos);
        newLayoutParams.addRule(verticalPos);
        return newLayoutParams;
    }

    /**
     * The casts require the content and the cross to hold RelativeLayout.LayoutParams; any other
     * params type throws ClassCastException.
     */
    public static void applyCrossDefaultPosition(RelativeLayout crossStaticContainer, View content, boolean isDefaultPosition,
                                                 RelativeLayout container, View crossButton){
        LayoutParams contentLayoutParams = (LayoutParams) content.getLayoutParams();
        LayoutParams crossLayoutParams = (LayoutParams) crossButton.getLayoutParams();
        LayoutParams crossContainerLayoutParams = new LayoutParams(crossLayoutParams.width, crossLayoutParams.height);


        LayoutParams newLayoutContainerLayoutParams;

        // When isDefaultPosition is set the container grows by one cross size on each axis;
        // otherwise width grows by two cross widths, leaving room on both sides, and height stays
        // the content height. A MATCH_PARENT width stays MATCH_PARENT either way.
        if(isDefaultPosition){
            // Example: content 300x50 with a 40x40 cross gives 340x90 here, or 380x50 in the
            // non-default branch.
            if(contentLayoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT) {
                newLayoutContainerLayoutParams = new LayoutParams(
                        contentLayoutParams.width + crossContainerLayoutParams.width,
                        contentLayoutParams.height + crossContainerLayoutParams.height);
            }
            else {
                newLayoutContainerLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        contentLayoutParams.height + crossContainerLayoutParams.height);
            }
        }
        else {
            newLayoutContainerLayoutParams = new LayoutParams(
                    contentLayoutParams.width != ViewGroup.LayoutParams.MATCH_PARENT
                            ? contentLayoutParams.width + crossContainerLayoutParams.width * 2
                            : ViewGroup.LayoutParams.MATCH_PARENT,
                    contentLayoutParams.height);
        }

        // One params instance is given to both views, so the CENTER_IN_PARENT rule added next ends
        // up on the container's params as well as on the static container's.
        container.setLayoutParams(newLayoutContainerLayoutParams);
        newLayoutContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        crossStaticContainer.setLayoutParams(newLayoutContainerLayoutParams);
    }

    public static LayoutParams applyViewCrossParams(int horizontPosition, int verticPosition,
                    LayoutParams bannerLayoutParams, LayoutParams crossAreaLayoutParams){
        LayoutParams newCrossLayout = applyViewPositionParams(horizontPosition, verticPosition, crossAreaLayoutParams);
        // For an edge anchor, width shrinks by half the gap to the banner size, e.g. 60 and 40 give
        // 60 - 10 = 50; centred axes keep the full size.
        if(horizontPosition != RelativeLayout.CENTER_HORIZONTAL)
            newCrossLayout.width -= (newCrossLayout.width - bannerLayoutParams.width) / 2;
        // Java integer division truncates toward zero, so height 61 against 50 loses 5 and becomes
        // 56. A cross area smaller than the banner grows instead: 40 against 60 becomes 50.
        if(verticPosition != RelativeLayout.CENTER_VERTICAL)
            newCrossLayout.height -= (newCrossLayout.height - bannerLayoutParams.height) / 2;
        return newCrossLayout;
    }

    /**
     * Same as applyCrossPosition, but accepts any ViewGroup.LayoutParams and takes only its width
     * and height.
     */
    public static LayoutParams applyViewPositionParams(int horizontPosition, int verticalPosition, ViewGroup.LayoutParams layoutParams){
        LayoutParams newLayoutParams = new LayoutParams(layoutParams.width, layoutParams.height);
        newLayoutParams.addRule(horizontPosition);
        newLayoutParams.addRule(verticalPosition);
        return newLayoutParams;
    }

    /**
     * Only ever hides the cross and keeps its space in the layout; a cross that fits keeps
     * whatever visibility it already had.
     */
    public static void setCrossInvisibleIfNotFits(Context ctx, View cross, int adWidth, boolean isSameSide) {
        if(!isCrossFitsInScreen(ctx, adWidth, isSameSide))
            cross.setVisibility(View.INVISIBLE);
    }

    /**
     * Width must be strictly greater, so a screen exactly as wide as the ad counts as not fitting.
     */
    private static boolean isCrossFitsInScreen(Context ctx, int adWidth, boolean isSameSide) {
        // A cross on the banner's side never counts as fitting, whatever the screen width.
        return !isSameSide && DeviceInfo.getScreenWidth(ctx) > adWidth;
    }

    /**
     * Only edge anchors: any value not starting with "bottom", a centred one included, maps to the
     * top edge. Matching is case-sensitive, and a null string throws NullPointerException.
     */
    static int parseCrossVerticalPosition(String position){
        return (position.startsWith("bottom")) ? RelativeLayout.ALIGN_PARENT_BOTTOM :
                RelativeLayout.ALIGN_PARENT_TOP;
    }

    /**
     * Any value not ending in "right" maps to the left edge.
     */
    static int parseCrossHorizontalPosition(String position){
        return position.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT: RelativeLayout.ALIGN_PARENT_LEFT;
    }

    /**
     * Vertical parsers test the prefix and horizontal ones the suffix, so "bottom-right" gives
     * bottom here and right in parseViewHorizontalPosition; a value with neither prefix is centred
     * vertically.
     */
    static int parseViewVerticalPosition(String verticalPosition){
        return (verticalPosition.startsWith("bottom")) ? RelativeLayout.ALIGN_PARENT_BOTTOM :
                verticalPosition.startsWith("top") ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.CENTER_VERTICAL;
    }

    static int parseViewHorizontalPosition(String horizontalPosition){
        return horizontalPosition.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT :
            horizontalPosition.endsWith("left") ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.CENTER_HORIZONTAL;
    }

    /**
     * Matches strings the same way as parseViewVerticalPosition, but returns Gravity flags instead
     * of RelativeLayout rules.
     */
    static int parseVerticalGravity(String verticalPosition){
        return verticalPosition.startsWith("bottom") ? Gravity.BOTTOM :
                verticalPosition.startsWith("top") ? Gravity.TOP : Gravity.CENTER_VERTICAL;
    }

    static int parseHorizontalGravity(String horizontalPosition){
        return horizontalPosition.endsWith("right") ? Gravity.RIGHT :
                horizontalPosition.endsWith("left") ? Gravity.LEFT : Gravity.CENTER_HORIZONTAL;
    }

    /**
     * GONE, unlike the INVISIBLE set by setCrossInvisibleIfNotFits, also frees the cross's layout
     * space.
     */
    public static int applyCrossIsActive(boolean withCross){
        return withCross ? View.VISIBLE : View.GONE;
    }
}
