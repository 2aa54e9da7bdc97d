/*
 * Parses one cross-promo video ad from its JSON parameters and downloads its image and video. Each
 * field has its own Rx parser over getParams that reads one key and stores it in a field. On
 * failure a parser records an EcoParametersParsingException in exception instead of throwing. The
 * constructor picks the video for the given orientation, and parseParams reads image, title,
 * votes, rating and market URL and then throws if a failure was recorded. loadResource later
 * downloads the image and then the video, replacing both values with what the resource manager
 * reports; FSVideoHandler reads these values when it builds the ad options.
 */
package com.obrinex.crosspromovideo;

import android.content.Context;

import com.obrinex.adfactory.base.BaseEntity;
import com.obrinex.resourcemanager.SAdResourceListener;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

public class FSVideo extends BaseEntity {

    private static final transient String TAG = "eco-ad-entity-fsvideo";
    private final String className = FSVideo.class.getSimpleName();
    private String title;
    private int votes;
    private double rating;
    private String marketUrl;
    /**
     * Holds the remote path after parsing and the loaded resource once loadResource succeeds.
     */
    String image;
    String videoFile;
    /**
     * Kept as given to the constructor; FSVideoHandler copies it into the options for the video
     * screen.
     */
    private String orientation;

    protected FSVideo(Map<String,Object> json, String orientation) {
        super(json);
        this.orientation = orientation;
        videoFile(orientation);
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public int getVotes() {
        return votes;
    }

    public double getRating() {
        return rating;
    }

    public String getMarketUrl() {
        return marketUrl;
    }

    public String getVideoFile() {
        return videoFile;
    }

    private void videoFile(String orientation) {
        // Only the exact string "portrait" selects the portrait file. Any other value, including a
        // different letter case, selects landscape, and a null orientation throws
        // NullPointerException here.
        String option_orientation = orientation.equals("portrait")? "video_file_portrait" : "video_file_landscape";

        // A missing key or an empty string leaves the stream empty, which switchIfEmpty below
        // turns into the "video not found" error. A value that is not a string fails the cast and
        // is wrapped as a parsing error.
        Observable<String> video = getParams()
                .filter(m -> m.containsKey(option_orientation))
                .map(m -> (String) m.get(option_orientation))
                .filter(v -> !v.isEmpty())
                .map(v -> {
                    videoFile = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("portrait", className, e));
                });

        video
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("FSvideo: video not found", className)))
                .subscribe(v -> {
                    Logger.v(TAG, String.format("video: %s", v));
                }, e -> {
                    // Failures are stored rather than thrown. A later failure in another parser
                    // overwrites this one, so only the last failure is reported.
                    this.exception = (EcoRuntimeException) e;
                });
    }

    @Override
    public void parseParams(Map<String,Object> json) {
        super.parseParams(json);

        image();
        title();
        votes();
        rating();
        marketUrl();

        // Every parser runs before this check, so one bad field does not stop the others from
        // being set. The thrown RuntimeException wraps only the last recorded failure.
        if (exception != null)
            throw new RuntimeException(exception);
    }

    private void marketUrl() {
        Observable<String> market = getParams()
                .filter(m -> m.containsKey("market_url"))
                .map(m -> (String) m.get("market_url"))
                .map(v -> {
                    this.marketUrl = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("market_url", className, e));
                });

        market
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("market_url", className)))
                .subscribe(s -> {
                    Logger.v(TAG, String.format("market_url: %s", s));
                }, e -> {
                    this.exception = (EcoRuntimeException) e;
                });
    }

    private void rating() {
        getParams()
                .filter(m -> m.containsKey("rating"))
                .map(m -> ((Number) m.get("rating")).doubleValue())
                .defaultIfEmpty(4.5)
                .map(v -> {
                    this.rating = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("rating", className, e));
                })
                .subscribe(v -> {
                    Logger.v(TAG, String.format("rating: %s", v));
                }, e -> {
                    this.exception = (EcoRuntimeException) e;
                });
    }

    private void votes() {
        getParams()
                .filter(m -> m.containsKey("votes"))
                .map(m -> (int) m.get("votes"))
                .defaultIfEmpty(87340)
                .map(v -> {
                    this.votes = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("votes", className, e));
                })
                .subscribe(v -> {
                    Logger.v(TAG, String.format("votes: %s", v));
                }, e -> {
                    this.exception = (EcoRuntimeException) e;
                });

    }

    private void title() {
        // Unlike rating and votes, title, image and market_url have no default, so a missing key
        // ends in a parsing error.
        Observable<String> title = getParams()
                .filter(m -> m.containsKey("title"))
                .map(m -> (String) m.get("title"))
                .map(v -> {
                    this.title = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("title", className, e));
                });

        title
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("title", className)))
                .subscribe(s -> {
                    Logger.v(TAG, String.format("title: %s", s));
                }, e -> {
                    this.exception = (EcoRuntimeException) e;
                });

    }

    private void image() {
        Observable<String> image = getParams()
                .filter(m -> m.containsKey("image"))
                .map(m -> (String) m.get("image"))
                .map(v -> {
                    this.image = v;
                    return v;
                })
                .onErrorResumeNext(e -> {
                    return Observable.error(new EcoParametersParsingException("image", className, e));
                });

        image
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("image", className)))
                .subscribe(s -> {
                    Logger.v(TAG, String.format("image: %s", s));
                }, e -> {
                    this.exception = (EcoRuntimeException) e;
                });

    }

    public String getOrientation() {
        return orientation;
    }

    @Override
    public Observable<Object> loadResource(Context context, String prefix) {
        // A new manager is created on each call, under the same eco_video engine name that the
        // handler's manager uses.
        SadResourceManager resourceManager = new SadResourceManager(context, "eco_video");
        Observable<Object> icon = Observable.create(emitter -> {
            // The file name is the last path segment, so "img/icon.png" gives "icon.png". The
            // source is prefix + image, so prefix "cdn/" gives "cdn/img/icon.png".
            String nameFile = image.split("/")[image.split("/").length - 1];
            resourceManager.loadFile(prefix + image, nameFile, new SAdResourceListener() {
                @Override
                public void didLoadResource(String resource) {
                    // Replaces the remote path with the loaded resource, which FSVideoHandler
                    // later passes to getImage.
                    image = resource;
                    emitter.onNext(resource);
                }

                @Override
                public void didFailToLoadResource(String resource, Throwable exception) {
                    // tryOnError drops the error if the subscriber is already gone, instead of
                    // sending it to the global error handler.
                    emitter.tryOnError(exception);
                }
            });
        });
        Observable<Object> video = Observable.create(emitter -> {
            String nameFile = videoFile.split("/")[videoFile.split("/").length - 1];
            resourceManager.loadFile(prefix + videoFile, nameFile, new SAdResourceListener() {
                @Override
                public void didLoadResource(String resource) {
                    videoFile = resource;
                    emitter.onNext(resource);
                }
                @Override
                public void didFailToLoadResource(String resource, Throwable exception) {
                    emitter.tryOnError(exception);
                }
            });
        });
        // The video download is subscribed only after the image emits, so a failed image means the
        // video is never fetched. The result carries the video's resource.
        return icon.flatMap(u -> video);
    }
}
