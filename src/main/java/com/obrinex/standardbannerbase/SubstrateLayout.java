/*
 * RelativeLayout that holds one banner's ad view and close-cross area, together with its id, type,
 * kind, refresh settings and analytics map. The full constructor reads those values from a keyed
 * options map. Each setter detaches the child from any previous parent before adding it. The cross
 * button goes inside the cross area rather than directly into this layout.
 */
package com.obrinex.standardbannerbase;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrinex.utils.Views;

import java.util.Map;

/**
 * Загатовка для баннерной зоны.
 */
public class SubstrateLayout extends RelativeLayout {
    private String bannerId;
    private String type;
    private String adKind;
    private int bannerRefreshInterval;
    private boolean isAutoRefresh;
    private Map<String, String> analyticData;

    private View bannerView;
    private View crossButton;
    private RelativeLayout crossButtonArea;

    public SubstrateLayout(Context context, Map<String, Object> options, Map<String, String> analyticData) {
        super(context);
        bannerId = (String)options.get("banner_id");
        type = (String)options.get("type");
        adKind = (String)options.get("ad_kind");
        // Both values are unboxed, so the map must hold non-null Integer and Boolean entries or
        // this throws.
        bannerRefreshInterval = (int)options.get("refresh_interval");
        isAutoRefresh = (boolean)options.get("is_auto_refresh");
        this.analyticData = analyticData;
    }

    /**
     * Leaves all metadata null, zero or false.
     */
    public SubstrateLayout(Context context) {
        super(context);
    }


    public View getBannerView() {
        return bannerView;
    }

    public void setBannerView(View view) {
        // A View can have only one parent, so it is detached first; otherwise addView would throw.
        Views.removeFromParent(view);
        bannerView = view;
        addView(bannerView);
    }

    public View getCrossButton() {
        return crossButton;
    }

    public void setCrossButton(View view) {
        Views.removeFromParent(view);
        crossButton = view;
        // Needs setCrossButtonArea to have run first, or crossButtonArea is null here.
        crossButtonArea.addView(crossButton);
    }

    public RelativeLayout getCrossButtonArea() {
        return crossButtonArea;
    }


    public void setCrossButtonArea(RelativeLayout view) {
        Views.removeFromParent(view);
        crossButtonArea = view;
        addView(crossButtonArea);
    }

    public String getBannerId() {
        return bannerId;
    }

    public String getType() {
        return type;
    }

    public String getAdKind() {
        return adKind;
    }

    public int getBannerRefreshInterval() {
        return bannerRefreshInterval;
    }

    public boolean isAutoRefresh() {
        return isAutoRefresh;
    }

    public Map<String, String> getAnalyticData() {
        return analyticData;
    }
}
