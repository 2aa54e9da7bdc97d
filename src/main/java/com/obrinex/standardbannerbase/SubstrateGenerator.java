/*
 * Builds the container view for one banner ad and publishes it. prepareView wraps the ad view in a
 * SubstrateLayout carrying the banner's id, type, kind and refresh settings. It adds a close cross
 * sized from the banner kind and positions root, banner and cross area through ViewUtils. Cross
 * taps publish "cross_clicked", and banner clicks publish "item_clicked" at most once a second,
 * both with the same analytics map. The finished layout is published last as "view_ready".
 */
package com.obrinex.standardbannerbase;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrinex.rxbase.Rx;
import com.obrinex.standardbannerbase.options.BannerOptions;
import com.obrinex.utils.Dips;
import com.obrinex.utils.Logger;

import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SubstrateGenerator {
    private final static String TAG = "eco-standard-base-generator";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static SubstrateGenerator instance;

    private SubstrateGenerator() {
    }

    public static SubstrateGenerator getInstance() {
        if (instance == null) {
            instance = new SubstrateGenerator();
        }

        return instance;
    }

    public void prepareView(final Context context, final BannerOptions options) {
        // One analytics map is built per view and reused by the layout and by every cross and
        // click event.
        Map<String, String> analyticExtra = getAnalyticData(options);

        //banner
        final View bannerView = options.getBannerAdOptions().getView();

        //combined
        Map<String, Object> combined = new HashMap<>();
        // These are the keys SubstrateLayout reads. refresh_interval and is_auto_refresh must be
        // non-null, because the layout unboxes them.
        combined.put("banner_id", options.getBannerAdOptions().getBannerId());
        combined.put("type", options.getBannerAdOptions().getType());
        combined.put("ad_kind", options.getBannerAdOptions().getAdKind());
        combined.put("refresh_interval", options.getBannerRefreshInterval());
        combined.put("is_auto_refresh", options.getBannerAdOptions().isAutoRefresh());

        final SubstrateLayout viewRoot = new SubstrateLayout(context, combined, analyticExtra);
        viewRoot.setBackground(new ColorDrawable(Color.TRANSPARENT));

        //cross
        final ImageView crossImageView = new ImageView(context);
        crossImageView.setImageBitmap(options.getBannerCrossOptions().getImageCross());
        // Cross side is 3/7 of 50 dips for standard banners and of 90 otherwise, in integer math:
        // 150/7 = 21 and 270/7 = 38 dips.
        final int crossWidthPixels = Dips.dipsToIntPixels(((options.getBannerAdOptions().isStandard() ? 50 : 90) * 3) / 7, context);

        crossImageView.setOnClickListener(view -> {
            Rx.publish("cross_clicked", SubstrateGenerator.TAG, "banner_id",
                options.getBannerAdOptions().getBannerId(),
                "type",
                options.getBannerAdOptions().getType(),
                "ad_kind",
                options.getBannerAdOptions().getAdKind(),
                "analytic_data",
                analyticExtra
            );
        });

        //set size
        final int widthWithCross = options.getBannerAdOptions().getWidth() + crossWidthPixels * 2;
        // The root adds two cross widths to the banner width and one to its height: a 640x100 px
        // banner with a 42 px cross gives a 724x142 px root.
        final int heightWithCross = options.getBannerAdOptions().getHeight() + crossWidthPixels;

        RelativeLayout.LayoutParams containerLayoutParams = new RelativeLayout.LayoutParams(widthWithCross, heightWithCross);
        viewRoot.setLayoutParams(containerLayoutParams);

        // The banner view must already carry RelativeLayout.LayoutParams, since they are cast here
        // and later handed to ViewUtils.
        RelativeLayout.LayoutParams bannerViewLayoutParamsWithPosition = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        bannerView.setLayoutParams(bannerViewLayoutParamsWithPosition);

        /* размер крестика */
        RelativeLayout.LayoutParams crossLayoutParams = new RelativeLayout.LayoutParams(crossWidthPixels, crossWidthPixels);
        crossImageView.setLayoutParams(crossLayoutParams);

        /* зона крестика в баннере */
        RelativeLayout crossButtonArea = new RelativeLayout(context);

        //cross view
        RelativeLayout.LayoutParams crossLayoutParamsWithPosition = (RelativeLayout.LayoutParams) crossImageView.getLayoutParams();

        int crossPositionAlignRules = ViewUtils.parseCrossHorizontalPosition(options.getBannerCrossOptions().getPosition());
        int crossPositionAlignVertical = ViewUtils.parseCrossVerticalPosition(options.getBannerCrossOptions().getPosition());
        int viewPositionAlignRules = ViewUtils.parseViewHorizontalPosition(options.getBannerViewOptions().getPosition());
        int viewPositionAlignVertical = ViewUtils.parseViewVerticalPosition(options.getBannerViewOptions().getPosition());

        // Cross visibility follows the active flag of the cross options.
        crossImageView.setVisibility(ViewUtils.applyCrossIsActive(options.getBannerCrossOptions().isActive()));

        //set cross position
        crossImageView.setLayoutParams(ViewUtils.applyCrossPosition(crossLayoutParamsWithPosition, crossPositionAlignRules, crossPositionAlignVertical));

        //set cross area position
        ViewUtils.applyCrossDefaultPosition(crossButtonArea, bannerView, options.getBannerCrossOptions().isDefaultCloseButtonPosition(), viewRoot, crossImageView);

        //root
        viewRoot.setLayoutParams(ViewUtils.applyViewPositionParams(viewPositionAlignRules, viewPositionAlignVertical, viewRoot.getLayoutParams()));

        //banner
        bannerView.setLayoutParams(ViewUtils.applyViewPositionParams(viewPositionAlignRules, viewPositionAlignVertical, bannerView.getLayoutParams()));

        //cross button area
        crossButtonArea.setLayoutParams(ViewUtils.applyViewCrossParams(viewPositionAlignRules, viewPositionAlignVertical,  (RelativeLayout.LayoutParams)bannerView.getLayoutParams(), (RelativeLayout.LayoutParams)crossButtonArea.getLayoutParams()));

        // Also passes whether the cross and the banner share the same horizontal alignment.
        ViewUtils.setCrossInvisibleIfNotFits(context, crossImageView, crossButtonArea.getWidth(), crossPositionAlignRules == viewPositionAlignRules);

        PublishSubject clickSubject = PublishSubject.create();
        // throttleFirst lets the first click of each one-second window through: clicks at 0, 0.4
        // and 1.2 s publish two item_clicked events, at 0 and at 1.2 s.
        clickSubject.throttleFirst(1, TimeUnit.SECONDS)
                .doOnNext(o -> Rx.publish(
                        "item_clicked",
                        SubstrateGenerator.TAG,
                        "banner_id",
                        options.getBannerAdOptions().getBannerId(),
                        "type",
                        options.getBannerAdOptions().getType(),
                        "ad_kind",
                        options.getBannerAdOptions().getAdKind(),
                        "analytic_data",
                        analyticExtra)
                )
                .subscribe(
                        banner ->  Logger.d(TAG, "click banner with id " + options.getBannerAdOptions().getBannerId())
                );

        // Every banner the click handler emits is fed into the throttled subject.
        options.getBannerAdOptions().getClickHandler().subscribe(banner -> click(clickSubject, banner));

        // Order matters: setCrossButton adds the cross into the cross area, so the area must be
        // set first.
        viewRoot.setBannerView(bannerView);
        viewRoot.setCrossButtonArea(crossButtonArea);
        viewRoot.setCrossButton(crossImageView);

        Logger.d(TAG, "substrateHandler:" + viewRoot);
        // Listeners receive the root only after all its children are attached.
        Rx.publish("view_ready", TAG, viewRoot);

    }

    private void click(PublishSubject clickSubject, Object banner) {
        clickSubject.onNext(banner);
    }

    /**
     * Collects the promo id, ad type, ad network and behaviour version of the ad for analytics.
     */
    private Map<String, String> getAnalyticData(BannerOptions options) {
        Map<String, String> analyticExtra = new HashMap<>();
        analyticExtra.put("promo_id", options.getBannerAdOptions().getPromoId());
        analyticExtra.put("ad_type", options.getBannerAdOptions().getType());
        analyticExtra.put("ad_net", options.getBannerAdOptions().getSdk());
        analyticExtra.put("smartads_behaviour", options.getBannerAdOptions().getBehaviorVersion());

        return analyticExtra;
    }
}
