/*
 * Builds the native ad factory and, once constructed, answers two kinds of requests. Config items
 * are turned into NativeEntity objects, their options are parsed by NativeOptionsParser into a
 * fresh NativeOptionsCluster, and each item's cached file is named by getResourceNames. Show
 * requests go through the NativeHandler given to initAdHandler. Present requests arrive on the
 * "present_native_content" stream and are checked on the main thread by present before a
 * NativeShow is created.
 */
package com.obrinex.crosspromonative;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.obrinex.adfactory.AdFactory;
import com.obrinex.adfactory.LegacyPurchaseManager;
import com.obrinex.adfactory.NewPurchaseManager;
import com.obrinex.adfactory.PreferenceStorageManager;
import com.obrinex.adfactory.base.IBaseEntity;
import com.obrinex.adfactory.options.AdOptionsCluster;
import com.obrinex.adfactory.options.parser.AdOptionsParser;
import com.obrinex.crosspromonative.options.NativeOptionsCluster;
import com.obrinex.crosspromonative.options.parser.NativeOptionsParser;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.sadmanager.loading.SmartAdLoader;
import com.obrinex.utils.Logger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Ad factory for native content: config items of type "native" with engine "eco_native" (each
 * needs an "html" zip on the file host). It wires a NativeHandler, which turns a "show" into a
 * prepared native view ("view_ready"), and presents a prepared view when
 * "present_native_content" {event_name, content_view, view_controller} arrives (published by
 * ContextAdHandler.present) through NativeShow, on the main thread.
 */
public class NativeManager extends AdFactory {
    private static final String TAG = "eco-native-manager";
    static final String TYPE = "native";
    /**
     * An instance field, so it is set after super() returns but before the constructor body, which
     * reads it in the SmartAdLoader call.
     */
    private final String engine = NativeEntity.ENGINE;

    public NativeManager() {
        super();
        NewPurchaseManager newPurchaseManager = NewPurchaseManager.getInstance(activity);
        LegacyPurchaseManager legacyPurchaseManager = LegacyPurchaseManager.getInstance();
        PreferenceStorageManager preferenceStorageManager = PreferenceStorageManager.getInstance(activity);
        // The handler is registered before the present subscription and the resource load start,
        // so a request arriving during loading already has a handler.
        initAdHandler(new NativeHandler(activity, legacyPurchaseManager, newPurchaseManager, preferenceStorageManager));
        presentOnRequest();
        // A set holding only "native", written as an anonymous HashSet subclass.
        loadResources(new HashSet<String>() {{
            add(TYPE);
        }}, SmartAdLoader.load(TYPE, engine));
    }

    /**
     * One bad request is logged and skipped; the subscription stays for the next one.
     */
    private void presentOnRequest() {
        Rx.subscribe("present_native_content")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::present, e -> Wrapper.ecoErrorSend(TAG, e));
    }

    private void present(Map<String, Object> request) {
        // Failures inside the body, such as a non-String event_name failing the cast below, are
        // reported here, so the subscription is not ended by its error path.
        try {
            Object eventName = request.get("event_name");
            Object contentView = request.get("content_view");
            Object viewController = request.get("view_controller");
            Activity current = activity.getValue();
            // Checks run in order: content view, container, then activity. The first one that
            // fails logs and returns without showing anything.
            if (!(contentView instanceof SubstrateLayout)) {
                Logger.e(TAG, "present_native_content: content_view is not a native view: " + contentView);
                return;
            }
            if (!(viewController instanceof ViewGroup)) {
                Logger.e(TAG, "present_native_content: view_controller is not a ViewGroup: " + viewController);
                return;
            }
            // When the stored activity is absent, the container's own context is used, but only if
            // it is an Activity itself.
            if (current == null) {
                Activity owner = activityOf((View) viewController);
                if (owner == null) {
                    Logger.e(TAG, "present_native_content: no activity");
                    return;
                }
                current = owner;
            }
            SubstrateLayout substrate = (SubstrateLayout) contentView;
            Logger.d(TAG, String.format("present %s (%s)", eventName, substrate.getBannerId()));
            // NativeShow is built only for its constructor's work, and no reference is kept. A
            // null event_name passes the cast unchanged.
            new NativeShow(substrate.getBannerId(), (String) eventName, current, substrate, (ViewGroup) viewController);
        } catch (Exception e) {
            Wrapper.ecoErrorSend(TAG, e);
        }
    }

    private static Activity activityOf(View view) {
        // A context that merely wraps an Activity is not unwrapped, so it gives null.
        return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
    }

    @Override
    protected IBaseEntity getEntity(Map<String, Object> json) {
        return new NativeEntity(json);
    }

    @Override
    protected AdOptionsParser getParser() {
        // The parser gets whatever activity is current, which may be null.
        return new NativeOptionsParser(activity.getValue());
    }

    @Override
    protected AdOptionsCluster getOptionsCluster() {
        return new NativeOptionsCluster();
    }

    /**
     * The cached file this item uses: the last path segment of "html", e.g. "a/b/promo.zip" gives
     * "promo.zip".
     */
    @Override
    protected List<String> getResourceNames(Map.Entry<String, Map<String, Object>> entry) {
        List<String> result = new ArrayList<>();
        Object html = entry.getValue().get(NativeEntity.HTML);
        if (html instanceof String) {
            // A value with no "/" is returned whole. Because split drops trailing empty strings,
            // "a/b/" gives "b". A non-String value leaves the list empty.
            String[] parts = ((String) html).split("/");
            result.add(parts[parts.length - 1]);
        }
        return result;
    }

    @Override
    protected String getEngine() {
        return engine;
    }

    @Override
    protected String TAG() {
        return TAG;
    }
}
