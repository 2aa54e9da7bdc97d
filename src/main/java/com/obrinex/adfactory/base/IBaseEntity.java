package com.obrinex.adfactory.base;

import android.content.Context;

import io.reactivex.Observable;

import java.util.Map;

/**
 * One smartads item of an engine, with the resources it needs to be shown.
 */
public interface IBaseEntity {

    String getType();

    int getPriority();

    String getBannerId();

    String getName();

    String getEngine();

    /**
     * Boxed, unlike getPriority, so an implementation may return null.
     */
    Integer getUpdated();

    /**
     * The params come as a stream rather than a map and are read by subscribing.
     */
    Observable<Map<String, Object>> getParams();

    /**
     * Loads what the item needs to be shown, from the given base URL; emits once it is ready.
     */
    Observable<Object> loadResource(Context context, String path);
}
