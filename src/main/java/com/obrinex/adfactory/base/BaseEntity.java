/*
 * Holds the common fields of an ad entity, filled from a parameter map when the entity is
 * constructed. parseParams wraps the map in an Observable and runs one small Rx parser per field;
 * each filters for its key, casts the value and stores it. A missing or mistyped key becomes an
 * EcoParametersParsingException that is saved in the exception field rather than thrown from the
 * parser, so callers must check that field. Priority is the only optional key and defaults to 1.
 */
package com.obrinex.adfactory.base;

import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;

import java.util.Map;

/**
 * The base implementation of an ad entity built from a params map
 */
public abstract class BaseEntity implements IBaseEntity {
    protected static final transient String TAG = "eco-ad-entity";
    /**
     * Always "BaseEntity", even in subclasses, because it names the base class; every parsing
     * error is labelled with it.
     */
    private final String className = BaseEntity.class.getSimpleName();
    // params values
    private String type;
    /**
     * Becomes 1 when the map has no priority key.
     */
    private int priority;
    private String bannerId;
    private String name;
    private String engine;
    /**
     * Boxed, so it stays null when updated is absent or invalid.
     */
    private Integer updated;
    private Observable<Map<String, Object>> params;
    /**
     * Stays null unless a parser reports an error; each new error replaces the previous one.
     */
    protected EcoRuntimeException exception = null;

    /**
     * Creates an entity
     *
     * @param params params
     */
    protected BaseEntity(Map<String, Object> params) {
        parseParams(params);
    }

    /**
     * Parse params
     *
     * @param params params map params
     */
    public void parseParams(Map<String, Object> params) {
        // Replaces the stored Observable, so calling parseParams again re-reads every field from
        // the new map; a field missing from the new map keeps its old value, except priority,
        // which resets to 1.
        this.params = RxUtils.parseMapFromMap(params);
        // Each parser below subscribes to params on its own.
        type();
        priority();
        banner_id();
        name();
        engine();
        updated();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public String getBannerId() {
        return bannerId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEngine() {
        return engine;
    }

    @Override
    public Integer getUpdated() {
        return updated;
    }

    @Override
    public Observable<Map<String, Object>> getParams() {
        return params;
    }

    /**
     * Parse updated param
     */
    private void updated() {
        // Shared pattern for the required keys: the cast both checks and stores the value,
        // onErrorResumeNext wraps any failure together with its cause, and switchIfEmpty reports a
        // missing key without a cause. Here the value must be an Integer; a Long or a String fails
        // the cast.
        params
                .filter(map -> map.containsKey("updated"))
                .map(map -> map.get("updated"))
                .map(updated -> {
                    this.updated = (Integer) updated;
                    return updated;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("updated", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("updated", className)))
                .subscribe(updated -> Logger.v(TAG, String.format("updated: %s", updated)),
                        e -> exception = (EcoRuntimeException) e);
    }

    /**
     * Parse engine param
     */
    private void engine() {
        params
                .filter(map -> map.containsKey("engine"))
                .map(map -> map.get("engine"))
                .map(engine -> {
                    this.engine = (String) engine;
                    return engine;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("engine", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("engine", className)))
                .subscribe(engine -> Logger.v(TAG, String.format("engine: %s", engine)),
                        e -> exception = (EcoRuntimeException) e);
    }

    /**
     * Parse a name param
     */
    private void name() {
        // A key present with a null value also fails, because RxJava 2 rejects a null returned
        // from map.
        params
                .filter(map -> map.containsKey("name"))
                .map(map -> map.get("name"))
                .map(name -> {
                    this.name = (String) name;
                    return name;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("name", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("name", className)))
                .subscribe(name -> Logger.v(TAG, String.format("name: %s", name)),
                        e -> exception = (EcoRuntimeException) e);
    }

    /**
     * Parse a banner_id param
     */
    private void banner_id() {
        // Must be a String; a numeric id such as 42 fails the cast and leaves bannerId unset.
        params
                .filter(map -> map.containsKey("banner_id"))
                .map(map -> map.get("banner_id"))
                .map(bannerId -> {
                    this.bannerId = (String) bannerId;
                    return bannerId;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("banner_id", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("banner_id", className)))
                .subscribe(bannerId -> Logger.v(TAG, String.format("banner_id: %s", bannerId)),
                        e -> exception = (EcoRuntimeException) e);
    }

    /**
     * Parse a priority param
     */
    private void priority() {
        // A missing key is not an error here: defaultIfEmpty supplies 1, so {} gives priority 1
        // and {"priority":3} gives 3. The (int) cast needs an Integer; any other type becomes a
        // parsing error, and priority keeps its previous value.
        params
                .filter(map -> map.containsKey("priority"))
                .map(map -> map.get("priority"))
                .map(priority -> (int) priority)
                .defaultIfEmpty(1)
                .map(priority -> this.priority = priority)
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("priority", className, throwable)))
                .subscribe(priority -> Logger.v(TAG, String.format("priority: %s", priority)),
                        e -> exception = (EcoRuntimeException) e);
    }

    /**
     * Parse a type param
     */
    private void type() {
        // A missing or non-String type leaves the field unset and records a parsing error named
        // "type".
        params
                .filter(map -> map.containsKey("type"))
                .map(map -> map.get("type"))
                .map(type -> {
                    this.type = (String) type;
                    return type;
                })
                .onErrorResumeNext((Throwable throwable) -> Observable.error(new EcoParametersParsingException("type", className, throwable)))
                .switchIfEmpty(Observable.error(new EcoParametersParsingException("type", className)))
                .subscribe(type -> Logger.v(TAG, String.format("type: %s", type)),
                        e -> exception = (EcoRuntimeException) e);
    }
}
