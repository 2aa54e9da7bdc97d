package com.obrinex.crosspromohtml;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.obrinex.crosspromohtml.options.CPHtmlAdOptions;
import com.obrinex.crosspromohtml.options.CPHtmlDeviceOptions;
import com.obrinex.crosspromohtml.options.CPHtmlOfferOptions;
import com.obrinex.crosspromohtml.options.CPHtmlOptionsCluster;
import com.obrinex.crosspromohtml.view.CPHtmlView;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.base.RxActivity;
import com.obrinex.utils.Logger;

import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen activity that shows an HTML cross-promo offer in a WebView and publishes
 * "item_shown" and "item_closed" events for it. It reads its options from the static field set
 * through setCPFSOptions before launch.
 */
public class CPHtmlActivity extends RxActivity {

    private static final String TAG = "eco-cp-html-activity";
    public static final int PERIOD = 30;

    private WebView offerView;
    private ImageView crossView;

    /**
     * Static so the options survive from the caller to onCreate. It is cleared once the close
     * event has been published, unless a newer launch has set its own, so a later launch needs
     * fresh options.
     */
    private static CPHtmlOptionsCluster cpfsOptions;
    /** How many times options were set; tells a destroyed launch whether a newer one followed. */
    private static int launches;

    private CPHtmlAdOptions cpHtmlAdOptions;
    private CPHtmlOfferOptions cpHtmlOfferOptions;
    private CPHtmlDeviceOptions cpHtmlDeviceOptions;

    private CPHtmlView cpHtmlView;

    public static synchronized void setCPFSOptions(CPHtmlOptionsCluster cpfsOptions) {
        CPHtmlActivity.cpfsOptions = cpfsOptions;
        launches++;
    }

    private static synchronized void clearOptions(int launch) {
        if (launches == launch) {
            cpfsOptions = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Zero animation resources turn off the transition into the activity.
        overridePendingTransition(0, 0);

        // This must run before setContentView, or the title feature request has no effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.html_video_activity);
        offerView = findViewById(R.id.mywebview);

        // If the activity is created without options, for example after they were cleared on
        // destroy, it closes at once instead of dereferencing null.
        if (cpfsOptions == null) {
            finish();
            return;
        }

        cpHtmlAdOptions = cpfsOptions.getCPHtmlAdOptions();
        cpHtmlOfferOptions = cpfsOptions.getCPHtmlOfferOptions();
        cpHtmlDeviceOptions = cpfsOptions.getCPHtmlDeviceOptions();

        // Built before any view work. It reads the offer, ad and cluster options, so all three
        // must already be assigned.
        final Map<String, String> analyticData = analyticData();
        //make some ui settings
        if (cpfsOptions.getOrientation().equals("portrait") ||
                cpfsOptions.getOrientation().equals("landscape")) {
            setRequestedOrientation(
                    cpfsOptions.getOrientation().equals("portrait")
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }
        cpHtmlView = new CPHtmlView(offerView, this);
        cpHtmlView.setHtmlFileUrl(cpHtmlOfferOptions.getFileUrl());
        cpHtmlView.start();
        cpHtmlView.setConfig(cpHtmlAdOptions.getConfig());

        Rx.publish("item_shown",
                cpfsOptions.getSdkName(),
                "banner_id", cpHtmlAdOptions.getBannerId(),
                "type", cpHtmlAdOptions.getType(),
                "ad_kind", cpHtmlAdOptions.getAdKind(),
                "analytic_data", analyticData);

        // The close event fires only if the activity was started at least once. zipWith pairs the
        // destroy signal with the first start, so destroying before onStart emits nothing. It
        // reports this launch's options, and clears the static ones only while they are still
        // this launch's, since a newer launch may have set its own by then.
        final CPHtmlOptionsCluster options = cpfsOptions;
        final int launch = launches;
        onDestroyed
                .observeOn(Schedulers.computation())
                .subscribeOn(Schedulers.computation())
                .zipWith(onStarted.take(1), (destroyed, started) -> destroyed)
                .filter(a -> options != null)
                .doOnNext(a -> Rx.publish("item_closed", options.getSdkName(),
                        "banner_id", cpHtmlAdOptions.getBannerId(),
                        "type", cpHtmlAdOptions.getType(),
                        "ad_kind", cpHtmlAdOptions.getAdKind(),
                        "analytic_data", analyticData))
                .doOnNext(a -> clearOptions(launch))
                .subscribe(a -> Logger.d(TAG, "offer activity destroyed"));

        // The back signal finishes the activity, and that finish leads to the destroy chain above.
        onBack
                .subscribe(a -> finish());
    }

    private Map<String, String> analyticData() {
        Map<String, String> analyticData = new HashMap<>();
        // The promo id is the last path segment with everything from its first dot removed. For
        // example, ".../promo_a.v2.zip" gives "promo_a".
        analyticData.put(
                "promo_id",
                cpHtmlOfferOptions.getFileUrl().split("/")[cpHtmlOfferOptions.getFileUrl().split("/").length - 1]
                        .replaceAll("\\..+", ""));
        analyticData.put("ad_type", cpHtmlAdOptions.getType());
        analyticData.put("ad_net", cpfsOptions.getSdkName());
        analyticData.put("smartads_behaviour", cpHtmlAdOptions.getBehaviorVersion());

        return analyticData;
    }
}
