/*
 * Registers the full-screen video ad type with the ad factory. The constructor attaches an
 * FSVideoHandler and starts loading resources for the interstitial and rewarded types under the
 * eco_video engine. The factory then calls the overrides to turn each ad's JSON into an FSVideo,
 * to parse its options into a CPVOptionsCluster and to list the files to fetch. getEntity reads
 * the orientation from the keys JSON, so the portrait or landscape video is chosen for each
 * entity.
 */
package com.obrinex.crosspromovideo;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromovideo.options.CPVOptionsCluster;
import com.obrinex.crosspromovideo.options.parser.CPVOptionsParser;
import com.obrinex.sadmanager.loading.SmartAdLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CPVManager extends AdFactory {

    public static final String IMAGE_OF_FULL_STAR = "image_of_full_star";
    public static final String IMAGE_OF_HALF_STAR = "image_of_half_star";
    public static final String IMAGE_OF_EMPTY_STAR = "image_of_empty_star";
    public static final String TEXT_COLOR_OF_COUNT_OF_RATING = "text_color_of_count_of_rating";
    public static final String BACKGROUND_COLOR_OF_GET_APP_BTN= "background_color_of_get_app_btn";
    public static final String TEXT_COLOR_OF_GET_APP_BTN= "text_color_of_get_app_btn";
    public static final String TEXT_COLOR_OF_TITLE= "text_color_of_title";
    public static final String IMAGE_OF_GET_APP_BTN= "image_of_get_app_btn";
    public static final String MARKET_URL = "market_url";
    public static final String TEXT_OF_TITLE = "text_of_Title";
    public static final String PLAYER_ITEM = "player_item";
    public static final String TEXT_OF_GET_APP_BTN = "text_of_get_app_btn";
    public static final String IS_HIDDEN_COUNT_OF_RATING = "is_hidden_count_of_rating";
    public static final String IMAGE_VOLUME_ON = "image_volume_on";
    public static final String IMAGE_VOLUME_OFF = "image_volume_off";
    public static final String IS_VOLUME_ON = "is_volume_on";
    public static final String ICON = "icon";
    public static final String COUNT_OF_RATING = "count_of_rating";
    public static final String COUNT_OF_RATING_STARS = "count_of_rating_stars";
    public static final String BACKGROUND_IMAGE = "background_image";
    private static String TAG = "eco-cpv-manager";
    /**
     * Engine name passed to the loader here and returned by getEngine. FSVideo and FSVideoHandler
     * open their resource managers with the same literal, so the three should stay equal.
     */
    private final String engine = "eco_video";

    public CPVManager() {
        super();
        // Both ad types share the one handler and the one loader. The set is an anonymous HashSet
        // subclass filled in its initializer block.
        Set<String> types = new HashSet<String>() {{
            add("interstitial");
            add("rewarded");
        }};

        // activity is the factory's activity subject, passed whole so the handler can rebuild its
        // resource manager for each activity it emits.
        initAdHandler(new FSVideoHandler(activity));
        loadResources(types, SmartAdLoader.load("fs_video", engine));
    }

    @Override
    protected IBaseEntity getEntity(Map<String, Object> json) {
        // Orientation comes from the shared keys JSON, not from the ad's own JSON. FSVideo treats
        // "portrait" as portrait and any other value as landscape.
        return new FSVideo(json, keysJson.getValue().optString("orientation"));
    }

    @Override
    protected AdOptionsParser getParser() {
        return new CPVOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new CPVOptionsCluster();
    }

    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> json) {
        // Returns three file names in a fixed order: portrait video, landscape video, image. Each
        // is the text after the last '/', so "media/promo/clip.mp4" gives "clip.mp4", and a value
        // with no '/' is kept whole. All three keys must hold strings, because a missing key
        // reaches split as null and throws NullPointerException.
        List<String> resources = new ArrayList<>();
        String videoFilePor = (String) json.getValue().get("video_file_portrait");
        String videoFileLand = (String) json.getValue().get("video_file_landscape");
        String image = (String) json.getValue().get("image");
        resources.add(videoFilePor.split("/")[videoFilePor.split("/").length - 1]);
        resources.add(videoFileLand.split("/")[videoFileLand.split("/").length - 1]);
        resources.add(image.split("/")[image.split("/").length - 1]);
        return resources;
    }

    @Override
    protected String getEngine() {
        return engine;
    }
}
