/*
 * Abstract base for banner entities: the params map goes to BaseEntity, the auto-refresh flag is
 * fixed at construction, and subclasses supply the SDK name, promo id, resource loading as an
 * Observable, the view and a click stream.
 */
package com.obrinex.standardbannerbase.base;

import android.content.Context;
import android.view.View;

import com.obrinex.adfactory.base.BaseEntity;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.Map;

public abstract class BannerBaseEntity extends BaseEntity {
    protected static final transient String TAG = "eco-standard-base-entity";
    private final String className = BannerBaseEntity.class.getSimpleName();
    private boolean isAutoRefresh;

    public BannerBaseEntity(Map<String, Object> params, boolean isAutoRefresh) {
        super(params);
        this.isAutoRefresh = isAutoRefresh;
    }

    public boolean isAutoRefresh() {
        return isAutoRefresh;
    }

    public abstract String getSdkName();

    public abstract String getPromoId();

    @Override
    public abstract Observable<Object> loadResource(Context ctx, String apiKey);

    public abstract View getView(Context ctx);

    /**
     * A PublishSubject passes subscribers only the items emitted after they subscribe.
     */
    public abstract PublishSubject<Object> getClickHandler();
}
