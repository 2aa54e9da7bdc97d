/*
 * Turns a loaded FSVideo into the option map for the video screen and then launches that screen.
 * setOptions copies the incoming map, takes its nested "options" map and passes it through a fixed
 * chain of setters. Each setter adds one group of values under a named section through
 * setOptionsItemToConfig: ad identity, bitmaps for the static views, icon, title, video path,
 * market URL, rating, votes and orientation. generateAdContent hands the parsed CPVOptionsCluster
 * to VideoActivity through a static setter and starts that activity on the main thread. Bitmaps
 * and paths come from a resource manager that is rebuilt for each activity the activity subject
 * emits.
 */
package com.obrinex.crosspromovideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.crosspromovideo.options.CPVOptionsCluster;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

import static com.obrinex.crosspromovideo.CPVManager.BACKGROUND_IMAGE;
import static com.obrinex.crosspromovideo.CPVManager.COUNT_OF_RATING;
import static com.obrinex.crosspromovideo.CPVManager.COUNT_OF_RATING_STARS;
import static com.obrinex.crosspromovideo.CPVManager.ICON;
import static com.obrinex.crosspromovideo.CPVManager.IMAGE_OF_EMPTY_STAR;
import static com.obrinex.crosspromovideo.CPVManager.IMAGE_OF_FULL_STAR;
import static com.obrinex.crosspromovideo.CPVManager.IMAGE_OF_HALF_STAR;
import static com.obrinex.crosspromovideo.CPVManager.MARKET_URL;
import static com.obrinex.crosspromovideo.CPVManager.PLAYER_ITEM;
import static com.obrinex.crosspromovideo.CPVManager.TEXT_OF_TITLE;

public class FSVideoHandler extends AdHandler {

    private static final String TAG = "eco-cpv-handler";
    /**
     * Keeps the most recent banner map passed to setLatestBanner for late subscribers.
     */
    BehaviorSubject<Map<String, Object>> latestBanner = BehaviorSubject.create();
    private SadResourceManager resourceManager;

    FSVideoHandler(BehaviorSubject<Activity> activity) {
        super(activity);
        // The subscription lasts as long as the handler, and each new activity replaces the
        // manager. An activity must have been emitted before setOptions runs, because the setters
        // use this manager.
        activity.doOnNext((act) -> {
            resourceManager = new SadResourceManager(act, "eco_video");
        }).subscribe();
    }

    private Map<String, Object> setIcon(String icon, Map<String, Object> options) {
        Map<String, Object> iconPair = new HashMap<>();
        // One bitmap, looked up from the image value FSVideo holds after loading, is added to both
        // static views.
        iconPair.put(ICON, resourceManager.getIOExtension().getImage(icon));
        setOptionsItemToConfig("first_static_view", iconPair, options);
        setOptionsItemToConfig("second_static_view", iconPair, options);
        return options;
    }

    private Map<String, Object> setOptionalResources(Map<String, Object> options){
        // Each view turns its own images into bitmaps; a view that is absent is left out.
        setFirstStaticView(options, new HashMap<>());
        setSecondStaticView(options, new HashMap<>());
        return options;

    }

    /**
     * Converts the string BACKGROUND_IMAGE entry of the first view into a bitmap looked up by its
     * last path segment, and writes it back to that section; other keys are ignored. Returns true
     * when the section is absent and nothing is written, false otherwise.
     */
    private boolean setFirstStaticView(Map<String, Object> options, Map<String, Object> imageConfigItem) {
        Map<String, Object> imagePair;
        if (!options.containsKey("first_static_view"))
            return true;
        imagePair = (Map<String, Object>) options.get("first_static_view");
        Object url;
        String namePicture;
        for (Map.Entry<String, Object> entry : imagePair.entrySet()) {
            switch (entry.getKey()) {
                default: break;
                case BACKGROUND_IMAGE:
                    if (entry.getValue() instanceof String) {
                        url = entry.getValue();
                        // The name matches how downloaded files are named, so "assets/bg/back.png"
                        // is looked up as "back.png".
                        namePicture = ((String) url).split("/")[((String) url).split("/").length - 1];
                        Bitmap imageObject = resourceManager.getIOExtension().getImage(namePicture);
                        if (imageObject != null) { // skipped when the resource failed to load
                            imageConfigItem.put(entry.getKey(), imageObject);
                        }
                    }
            }
        }
        setOptionsItemToConfig("first_static_view", imageConfigItem, options);
        return false;
    }

    /**
     * Works like the first view but also converts the full, half and empty star images.
     */
    private boolean setSecondStaticView(Map<String, Object> options, Map<String, Object> imageConfigItem) {
        Map<String, Object> imagePair;
        if (!options.containsKey("second_static_view"))
            return true;
        imagePair = (Map<String, Object>) options.get("second_static_view");
        for (Map.Entry<String, Object>entry: imagePair.entrySet()) {
            switch (entry.getKey()) {
                case IMAGE_OF_FULL_STAR:
                case IMAGE_OF_HALF_STAR:
                case IMAGE_OF_EMPTY_STAR:
                case BACKGROUND_IMAGE:
                    if (entry.getValue() instanceof String) {
                        Object url = entry.getValue();
                        String namePicture = ((String) url).split("/")[((String) url).split("/").length - 1];
                        Bitmap imageObject = resourceManager.getIOExtension().getImage(namePicture);
                        if (imageObject != null) { // skipped when the resource failed to load
                            imageConfigItem.put(entry.getKey(), imageObject);
                        }
                    }
                    break;
            }
        }
        setOptionsItemToConfig("second_static_view", imageConfigItem, options);
        return false;
    }

    private Map<String, Object> setTitle(String title, Map<String, Object> options) {
        Map<String, Object> titleConfigItem = new HashMap<>();
        titleConfigItem.put(TEXT_OF_TITLE, title);
        setOptionsItemToConfig("first_static_view", titleConfigItem, options);
        setOptionsItemToConfig("second_static_view", titleConfigItem, options);
        return options;
    }

    /**
     * Entity identity and the behaviour version go under ad_options. rewarded and skippable are
     * copied from the top of the options map only when present, so an absent flag stays absent
     * rather than becoming false.
     */
    private Map<String, Object> setAdOptions(FSVideo entity, Map<String, Object> options, String behaviorVersion) {
        Map<String, Object> adOptionItem = new HashMap<>();
        adOptionItem.put("banner_id", entity.getBannerId());
        adOptionItem.put("type", entity.getType());
        adOptionItem.put("smartads_behaviour", behaviorVersion);
            if (options.containsKey("rewarded")) adOptionItem.put("rewarded", options.get("rewarded"));
            if (options.containsKey("skippable")) adOptionItem.put("skippable", options.get("skippable"));
        setOptionsItemToConfig("ad_options", adOptionItem, options);
        return options;
    }

    private Map<String, Object> setVideo(String resource, Map<String, Object> options) {
        Map<String, Object> videoFileConfigItem = new HashMap<>();
        // The stored video value is resolved to a path by the resource manager, so the player can
        // open it.
        videoFileConfigItem.put(PLAYER_ITEM, resourceManager.getPath(resource));
        setOptionsItemToConfig("video_options", videoFileConfigItem, options);
        return options;
    }

    private Map<String, Object> setVotes(int votes, Map<String, Object> options) {
        Map<String, Object> votesCountConfigItem = new HashMap<>();
        votesCountConfigItem.put(COUNT_OF_RATING,  votes);
        setOptionsItemToConfig("second_static_view", votesCountConfigItem, options);
        return options;
    }

    private Map<String, Object> setRating(Double videoRating, Map<String, Object> options) {
        Map<String, Object> ratingCountConfigItem = new HashMap<>();
        ratingCountConfigItem.put(COUNT_OF_RATING_STARS,  videoRating);
        setOptionsItemToConfig("second_static_view", ratingCountConfigItem, options);
        return options;
    }

    private Map<String, Object> setMarketUrl(String marketUrl, Map<String, Object> options) {
        Map<String, Object> marketUrlConfigItem = new HashMap<>();
        marketUrlConfigItem.put(MARKET_URL,  marketUrl);
        setOptionsItemToConfig("touch_options", marketUrlConfigItem, options);
        return options;
    }

    private Map<String, Object> setOrientation(FSVideo entity, Map<String, Object> options) {
        // Orientation is written at the top of the options map, not inside a section.
        options.put("orientation",  entity.getOrientation());
        return options;
    }

    private Intent createIntent(CPVOptionsCluster adOptionsCluster) {
        return new Intent(activity.getValue(), VideoActivity.class);
    }

    @Override
    protected Observable<Map<String, Object>> setOptions(IBaseEntity entity, Map map, String smartAdBehaviour) {
        FSVideo fsVideo = (FSVideo) entity;
        // The copy is shallow, so the nested options map taken below is the caller's own object
        // and the setters change it in place. When "options" is missing, a new empty map is used
        // instead.
        Map<String, Object> config = new HashMap<>(map);
        // Each setter returns the map it was given, so the chain emits one map with every group
        // added.
        return Observable.just(config)
                .map(options -> (options.get("options") == null ? new HashMap<String, Object>() : (Map<String, Object>) options.get("options")))
                .map(o -> setAdOptions(fsVideo, o, smartAdBehaviour))
                .map(o -> setOptionalResources(o))
                .map(o -> setIcon(fsVideo.getImage(), o))
                .map(o -> setTitle(fsVideo.getTitle(), o))
                .map(o -> setVideo(fsVideo.getVideoFile(), o))
                .map(o -> setMarketUrl(fsVideo.getMarketUrl(), o))
                .map(o -> setRating(fsVideo.getRating(), o))
                .map(o -> setVotes(fsVideo.getVotes(), o))
                .map(o -> setOrientation(fsVideo, o));
    }


    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster adOptionsCluster) {

        // Options must be set on VideoActivity before the intent starts it, because the intent
        // carries no extras and the screen reads them from that static setter. An error is logged
        // and published as fail_show_video, then still passed downstream.
        Observable<Intent> intent = Observable.just(adOptionsCluster)
                .doOnNext(options -> VideoActivity.setCpvOptions((CPVOptionsCluster)options))
                .map(options -> createIntent((CPVOptionsCluster) options))
                        .doOnError((e) -> Logger.e(TAG,e))
                        .doOnError((e) -> Rx.publish("fail_show_video", TAG))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext((i) -> Logger.d(TAG, "main thread" + Thread.currentThread().getName()))
                        .doOnNext(i -> activity.getValue().startActivity(i))
                ;
        // Emits the unchanged cluster after the activity has been started.
        return intent.map(i -> adOptionsCluster);
    }

    private Observable<Map<String, Object>> setLatestBanner(Map<String, Object> banner) {
        // The subject keeps the original map, while callers get a shallow copy to change.
        latestBanner.onNext(banner);
        return Observable.just(new HashMap<String, Object>(banner));
    }

}
