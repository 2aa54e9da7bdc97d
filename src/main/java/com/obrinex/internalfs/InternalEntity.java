/*
 * Internal-ad entity: options are parsed by BaseEntity, any exception recorded during parsing is
 * rethrown at once, and loadResource emits one placeholder value without loading anything.
 */
package com.obrinex.internalfs;

import android.content.Context;

import com.obrinex.adfactory.base.BaseEntity;

import io.reactivex.Observable;

import java.util.Map;

public class InternalEntity extends BaseEntity {
    private static final transient String TAG = "eco-ad-entity-offer";

    protected InternalEntity(Map<String, Object> options) {
        super(options);
    }

    @Override
    public void parseParams(Map<String, Object> options) {
        super.parseParams(options);
        // Wrapping the recorded exception stops construction of an entity with bad options.
        if (this.exception != null) throw new RuntimeException(exception);
    }

    @Override
    public Observable<Object> loadResource(Context context, String resName) {
        return Observable.just("stub");
    }

}
