package com.obrinex.crosspromovideo.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obrinex.crosspromovideo.CPVManager;
import com.obrinex.crosspromovideo.R;
import com.obrinex.sadmanager.SadManager;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The "second_static_view": the panel that replaces the first one (icon, title, get-app button,
 * votes and stars). FSVideoHandler puts "icon" (a Bitmap or null), "text_of_Title",
 * "count_of_rating" (Integer) and "count_of_rating_stars" (Double) into it, and star images as
 * Bitmaps or, when there is no first_static_view, as the configured Strings. Keys and defaults:
 * "background_color" (90% black), "is_active" (true), "background_color_of_get_app_btn" (amber
 * #FFC107), "text_color_of_get_app_btn" (black), "text_of_get_app_btn" ("Install"), "icon" (a
 * Bitmap or a file path; default null, which shows no icon), "text_color_of_title" (white),
 * "text_of_Title" (""), "count_of_rating" (0: the votes stay hidden),
 * "text_color_of_count_of_rating" (light grey), "count_of_rating_stars" (0.0) and
 * "image_of_full_star" / "image_of_half_star" / "image_of_empty_star" (a Bitmap or a file path;
 * default and fallback: the framework's star icons, this module's half_star for the half one, or
 * null without an Activity).
 * Colours are "#RRGGBBAA" strings.
 */
public class CPVSecondStaticViewOptions extends CPVOption {
    private static final transient String TAG = "eco-cpv-options-second-static-view";

    /**
     * An alpha of 230 out of 255 is about 90% opaque.
     */
    static final int DEFAULT_BACKGROUND_COLOR = Color.argb(230, 0, 0, 0);
    static final int DEFAULT_BACKGROUND_COLOR_OF_GET_APP_BTN = Color.rgb(255, 193, 7);
    static final int DEFAULT_TEXT_COLOR_OF_GET_APP_BTN = Color.BLACK;
    static final String DEFAULT_TEXT_OF_GET_APP_BTN = "Install";
    static final int DEFAULT_TEXT_COLOR_OF_TITLE = Color.WHITE;
    static final String DEFAULT_TEXT_OF_TITLE = "";
    /**
     * With 0 the votes view stays hidden.
     */
    static final int DEFAULT_COUNT_OF_RATING = 0;
    static final int DEFAULT_TEXT_COLOR_OF_COUNT_OF_RATING = Color.LTGRAY;
    /**
     * Read with asDouble, so an Integer such as 4 is accepted as 4.0.
     */
    static final double DEFAULT_COUNT_OF_RATING_STARS = 0.0;

    private final int backgroundColor;
    private final boolean active;
    private final int backgroundColorOfGetAppBtn;
    private final int textColorOfGetAppBtn;
    private final String textOfGetAppBtn;
    private final Bitmap icon;
    private final int textColorOfTitle;
    private final String textOfTitle;
    private final int countOfRating;
    private final int textColorOfCountOfRating;
    private final double countOfRatingStars;
    private final Bitmap imageOfFullStar;
    private final Bitmap imageOfHalfStar;
    private final Bitmap imageOfEmptyStar;

    public CPVSecondStaticViewOptions(Object options, Activity activity) {
        super(TAG);
        Observable<Map<String, Object>> source = source(options);
        backgroundColor = optional(source, SadManager.BACKGROUND_COLOR, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR);
        active = optional(source, SadManager.IS_ACTIVE, CPVOption::asBoolean, true);
        // Opaque amber (0xFFFFC107), the same as the progress bar and timer line defaults.
        backgroundColorOfGetAppBtn = optional(source, CPVManager.BACKGROUND_COLOR_OF_GET_APP_BTN, CPVOption::asColor, DEFAULT_BACKGROUND_COLOR_OF_GET_APP_BTN);
        textColorOfGetAppBtn = optional(source, CPVManager.TEXT_COLOR_OF_GET_APP_BTN, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_GET_APP_BTN);
        // Must be a String. Any other type is a parsing error.
        textOfGetAppBtn = optional(source, CPVManager.TEXT_OF_GET_APP_BTN, CPVOption::asString, DEFAULT_TEXT_OF_GET_APP_BTN);
        // ImageView.setImageBitmap(null) shows nothing, so the icon needs no default image.
        icon = optional(source, CPVManager.ICON, value -> asImage(value, null, TAG), null);
        textColorOfTitle = optional(source, CPVManager.TEXT_COLOR_OF_TITLE, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_TITLE);
        textOfTitle = optional(source, CPVManager.TEXT_OF_TITLE, CPVOption::asString, DEFAULT_TEXT_OF_TITLE);
        // A configured negative or zero value also leaves the votes hidden.
        countOfRating = optional(source, CPVManager.COUNT_OF_RATING, CPVOption::asInt, DEFAULT_COUNT_OF_RATING);
        textColorOfCountOfRating = optional(source, CPVManager.TEXT_COLOR_OF_COUNT_OF_RATING, CPVOption::asColor, DEFAULT_TEXT_COLOR_OF_COUNT_OF_RATING);
        countOfRatingStars = optional(source, CPVManager.COUNT_OF_RATING_STARS, CPVOption::asDouble, DEFAULT_COUNT_OF_RATING_STARS);
        // The defaults are decoded before the star keys are read, even when every star is
        // configured. This is because they also serve as the fallback when a configured path
        // cannot be decoded. Without an Activity all three are null, so a path that cannot be
        // decoded becomes a parsing error.
        Bitmap fullStar = defaultImage(activity, android.R.drawable.star_big_on, TAG);
        Bitmap halfStar = defaultImage(activity, R.drawable.half_star, TAG);
        Bitmap emptyStar = defaultImage(activity, android.R.drawable.star_big_off, TAG);
        // A configured Bitmap is used as it is, while a configured path is decoded from disk here,
        // during parsing.
        imageOfFullStar = optional(source, CPVManager.IMAGE_OF_FULL_STAR, value -> asImage(value, fullStar, TAG), fullStar);
        imageOfHalfStar = optional(source, CPVManager.IMAGE_OF_HALF_STAR, value -> asImage(value, halfStar, TAG), halfStar);
        imageOfEmptyStar = optional(source, CPVManager.IMAGE_OF_EMPTY_STAR, value -> asImage(value, emptyStar, TAG), emptyStar);
        throwIfFailed();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isActive() {
        return active;
    }

    public int getBackgroundColorOfGetAppBtn() {
        return backgroundColorOfGetAppBtn;
    }

    public int getTextColorOfGetAppBtn() {
        return textColorOfGetAppBtn;
    }

    public String getTextOfGetAppBtn() {
        return textOfGetAppBtn;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public int getTextColorOfTitle() {
        return textColorOfTitle;
    }

    public String getTextOfTitle() {
        return textOfTitle;
    }

    /**
     * Number of votes; 0 leaves the votes view hidden.
     */
    public int getCountOfRating() {
        return countOfRating;
    }

    public int getTextColorOfCountOfRating() {
        return textColorOfCountOfRating;
    }

    /**
     * Rating out of 5, e.g. 4.5.
     */
    public double getCountOfRatingStars() {
        return countOfRatingStars;
    }

    public Bitmap getImageOfFullStar() {
        return imageOfFullStar;
    }

    public Bitmap getImageOfHalfStar() {
        return imageOfHalfStar;
    }

    public Bitmap getImageOfEmptyStar() {
        return imageOfEmptyStar;
    }
}
