package com.obrinex.crosspromovideo.options;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RelativeLayout;

import com.obrinex.adfactory.options.AdOption;
import com.obrinex.crosspromovideo.structs.Position;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Shared parsing for the crosspromovideo option groups. CPVOptionsParser hands each group the raw
 * value of its key (an Object, normally a Map<String, Object>). Each group reads its keys from the
 * stream of single-entry maps given by RxUtils.parseMapFromMap. The first failure is kept in
 * exception and the subclass constructor rethrows it through throwIfFailed. A key holding null
 * counts as missing, and so does a null group (its optional keys take their defaults).
 */
abstract class CPVOption extends AdOption {
    /**
     * The only value that is not a corner name. asPositionName passes it through, and toPosition
     * resolves it to a corner.
     */
    static final String POSITION_RANDOM = "random";

    private static final String[] CORNERS = {"top-left", "top-right", "bottom-left", "bottom-right"};
    private static final String FILE_SCHEME = "file://";

    private final transient String tag;
    private final String className = getClass().getSimpleName();
    /**
     * Keeps only the first failure. Later failures are logged but do not replace it.
     */
    private transient EcoRuntimeException exception = null;

    CPVOption(String tag) {
        this.tag = tag;
    }

    /**
     * The stream of the group's entries. A value that is not a Map is a parsing error of the group
     * (an empty stream is returned, so the constructor still reaches throwIfFailed).
     */
    @SuppressWarnings("unchecked")
    protected Observable<Map<String, Object>> source(Object options) {
        // A null group reads as having no keys, so its optional keys take their defaults and its
        // required keys fail.
        if (options == null) {
            return Observable.empty();
        }
        if (!(options instanceof Map)) {
            fail(new EcoParametersParsingException("options", className,
                    new ClassCastException(options.getClass().getName() + " is not a Map")));
            return Observable.empty();
        }
        return RxUtils.parseMapFromMap((Map<String, Object>) options);
    }

    /**
     * A missing key, or a value the conversion rejects, is recorded as a parsing error; null is
     * then returned and the constructor throws.
     */
    protected <T> T required(Observable<Map<String, Object>> source, String key, Function<Object, T> convert) {
        return read(source, key, convert, true, null);
    }

    /**
     * A missing key gives defaultValue (which may be null); a present value that the conversion
     * rejects is still a parsing error.
     */
    protected <T> T optional(Observable<Map<String, Object>> source, String key, Function<Object, T> convert, T defaultValue) {
        return read(source, key, convert, false, defaultValue);
    }

    /**
     * The result is read right after subscribe returns, so this needs the source to emit
     * synchronously. The filter and take(1) mean the first non-null value for the key wins.
     */
    private <T> T read(Observable<Map<String, Object>> source, String key, Function<Object, T> convert,
                       boolean required, T defaultValue) {
        List<T> result = new ArrayList<>(1);
        Observable<T> value = source
                .filter(map -> map.get(key) != null)
                .take(1)
                .map(map -> convert.apply(map.get(key)))
                .onErrorResumeNext((Throwable e) -> Observable.error(new EcoParametersParsingException(key, className, e)));
        if (required) {
            // switchIfEmpty comes after onErrorResumeNext, so a missing key is not wrapped a
            // second time.
            value = value.switchIfEmpty(Observable.error(new EcoParametersParsingException(key, className)));
        }
        value.subscribe(
                val -> {
                    result.add(val);
                    Logger.d(tag, String.format("%s: %s", key, val));
                },
                e -> fail((EcoRuntimeException) e));
        if (result.isEmpty()) {
            if (!required) {
                Logger.d(tag, String.format("%s: default %s", key, defaultValue));
            }
            return defaultValue;
        }
        return result.get(0);
    }

    private void fail(EcoRuntimeException e) {
        Logger.w(tag, e.getMessage());
        if (exception == null) {
            exception = e;
        }
    }

    /**
     * Subclass constructors call this last, after every key has been read, so all failures are
     * logged before the first one is thrown.
     */
    protected void throwIfFailed() {
        if (exception != null) {
            throw new RuntimeException(exception);
        }
    }

    // ---- value conversions ----

    static boolean asBoolean(Object value) {
        // A value that is not a Boolean throws ClassCastException, which becomes a parsing error
        // of the key.
        return (Boolean) value;
    }

    static double asDouble(Object value) {
        // Any Number is accepted. For example, Integer 4 gives 4.0.
        return ((Number) value).doubleValue();
    }

    /**
     * A "#RRGGBBAA" string.
     */
    static int asColor(Object value) {
        // An unparsable string throws IllegalArgumentException from parseColor, which is recorded
        // as a parsing error of the key.
        return android.graphics.Color.parseColor(com.obrinex.utils.Color.rgbaToArgb((String) value));
    }

    // ---- images ----

    /**
     * The drawable that an image without a value of its own shows; null (with a warning) when the
     * parser has no Activity.
     */
    static Bitmap defaultImage(Activity activity, int drawable, String tag) {
        if (activity == null) {
            Logger.w(tag, "no activity: no default image");
            return null;
        }
        return BitmapFactory.decodeResource(activity.getResources(), drawable);
    }

    /**
     * A Bitmap is used as it is; a String is a file path (an optional "file://" prefix is removed)
     * decoded with BitmapFactory. A path that cannot be decoded falls back to defaultImage, or is a
     * parsing error when there is no default.
     */
    static Bitmap asImage(Object value, Bitmap defaultImage, String tag) {
        if (value instanceof Bitmap) {
            return (Bitmap) value;
        }
        // A value that is neither a Bitmap nor a String throws ClassCastException, which is a
        // parsing error.
        String path = (String) value;
        Bitmap decoded = BitmapFactory.decodeFile(path.startsWith(FILE_SCHEME) ? path.substring(FILE_SCHEME.length()) : path);
        if (decoded == null) {
            if (defaultImage == null) {
                throw new IllegalArgumentException("cannot decode image " + path);
            }
            Logger.w(tag, String.format("cannot decode image %s, the default is used", path));
            return defaultImage;
        }
        return decoded;
    }

    // ---- positions: "top-left", "top-right", "bottom-left", "bottom-right" or "random" ----

    /**
     * Only the four corners and "random" are accepted; VideoActivity moves elements between the
     * four corners only.
     */
    static String asPositionName(Object value) {
        String name = (String) value;
        if (POSITION_RANDOM.equals(name)) {
            return name;
        }
        for (String corner : CORNERS) {
            if (corner.equals(name)) {
                return name;
            }
        }
        throw new IllegalArgumentException("unknown position " + name);
    }

    /**
     * A new Position (VideoActivity changes it in place) with RelativeLayout verbs: vertical
     * ALIGN_PARENT_TOP/BOTTOM, horizontal ALIGN_PARENT_LEFT/RIGHT. "random" picks one of the four
     * corners.
     */
    static Position toPosition(String name) {
        // A new Random on each call, so every random element picks its corner independently.
        String corner = POSITION_RANDOM.equals(name) ? CORNERS[new Random().nextInt(CORNERS.length)] : name;
        // Only names that passed asPositionName should reach here. Any other string falls through
        // to top-left. For example, "bottom-left" gives ALIGN_PARENT_BOTTOM and ALIGN_PARENT_LEFT.
        int vertical = corner.startsWith("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP;
        int horizontal = corner.endsWith("right") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT;
        return new Position(vertical, horizontal);
    }
}
