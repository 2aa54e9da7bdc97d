/*
 * Connects launch screen entities to the ad handler pipeline. setOptions takes the options map
 * from the configuration, or an empty map when it is absent, and adds offer_options holding the
 * entity's HTML path under offer_path. generateAdContent hands the parsed options cluster to
 * LaunchScreenManager.showLaunch.
 */
package com.obrinex.launchscreen;

import android.app.Activity;

import com.obrinex.adfactory.AdHandler;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.HashMap;
import java.util.Map;

public class LaunchScreenHandler extends AdHandler {

    private static String TAG = "eco-cpfs-handler";

    public LaunchScreenHandler(BehaviorSubject<Activity> activity) {
        super(activity);
    }

    @Override
    protected Observable<Map<String, Object>> setOptions(IBaseEntity entity, final Map configuration, String behaviorVersion) {
        final LaunchScreenEntity launchScreenEntity = (LaunchScreenEntity) entity;
        // Only the outer map is copied, so the options map that is returned is the original object
        // and setOffer adds to it. offer_path is null unless loadResource has already set the HTML
        // path.
        return Observable.just(new HashMap(configuration))
                .map(config -> config.get("options") == null ? new HashMap() : config.get("options"))
                .map(o -> setOffer(launchScreenEntity, (Map<String, Object>) o));
    }

    @Override
    protected Observable<AdOptionsCluster> generateAdContent(AdOptionsCluster adOptions) {
        return Observable.just(adOptions)
                .doOnNext(options -> LaunchScreenManager.showLaunch(options));
    }

    private Map<String, Object> setOffer(LaunchScreenEntity launchScreenEntity, Map<String, Object> options) {
        Map<String, Object> offerTemp = new HashMap<>();
        offerTemp.put("offer_path", launchScreenEntity.getHtmlFilePath());

        setOptionsItemToConfig("offer_options", offerTemp, options);

        return options;
    }
}
