/*
 * Application entry point that initializes the framework once per process, when the class loads,
 * with an embedded app config JSON and the wrapper classes to integrate, then registers activity
 * and component lifecycle callbacks in onCreate.
 */
package com.quatadex.bacteriaar;

import android.app.Application;

import com.obrinex.amplitude.AmplitudeAdapter;
import com.obrinex.appgalleryupdatehandler.AppGalleryUpdateManager;
import com.obrinex.bemetrics.BeMetrics;
import com.obrinex.framework.Framework;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Wrapper;

public class SsdApplication extends Application {

    /**
     * The app config JSON passed as-is to Framework.init; inner_id and InnerID carry the same
     * value.
     */
    static String appJson = "{\"orientation\":\"portrait\",\"inner_id\":\"android.578083.appgallery\",\"build_name\":\"1.0.0\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":52,\"public_api_key\":\"PUBLIC_API_KEY_PLACEHOLDER\",\"main_privacy_domain\":\"https://privacy-cn.vendor.example/api/v3/privacy/\",\"reserve_privacy_domain\":\"https://privacy-cn.vendor.example/api/v3/privacy/\",\"build_tech_version\":16,\"main_analytics_domain\":\"https://bh-cn.vendor.example/receiver/api/v2/events\",\"reserve_analytics_domain\":\"https://bh-cn.vendor.example/receiver/api/v2/events\",\"versions\":{\"rxbase\":\"2.6.1\",\"sadmanager\":\"5.4.13\",\"acsconfig\":\"1.2.7\",\"adfactory\":\"2.4.4\",\"crosspromovideo\":\"2.1.6\",\"crosspromofs\":\"3.3.13\",\"crosspromonative\":\"2.3.0\",\"crosspromohtml\":\"1.0.0\",\"standardbannerbase\":\"2.2.6\",\"crosspromobanner\":\"2.1.5\",\"launchscreen\":\"6.0.8\",\"internalfs\":\"1.2.1\",\"analytic-base\":\"3.4.2\",\"amplitude\":\"1.2.2\",\"bemetrics-nogoogleproduct\":\"3.5.1\",\"framework-full\":\"5.7.26\",\"unity-analytic\":\"1.2.1\",\"unity-preference-storage\":\"1.0.0\",\"unity-sadmanager\":\"5.0.2\",\"unity-internetcheck\":\"1.0.1\",\"appgalleryupdatehandler-unity\":\"0.0.4\",\"gdpr-unity\":\"3.3.3\",\"unity-gdpr\":\"2.1.1\",\"sadpurchase-base\":\"3.3.1\",\"unity-sadpurchase\":\"3.3.0\"},\"InnerID\":\"android.578083.appgallery\",\"AmplitudeID\":\"AMPLITUDE_API_KEY_PLACEHOLDER\",\"project_type\":\"unity\"}";

    /**
     * Assigned inside the static initializer as part of the Framework.init call, so it holds the
     * same array the framework received.
     */
    static Class<? extends Wrapper>[] integrationClass;

    static {
        // Runs in the static initializer, so Framework.init happens when the class is first
        // initialized, before onCreate is called.
        Framework.init(appJson,
                integrationClass = new Class[]{
                        AmplitudeAdapter.class
                        ,BeMetrics.class
                        ,AppGalleryUpdateManager.class
                        ,GDPRManager.class
                }
        );
    }

    @Override
    public void onCreate() {
        // super.onCreate runs first, then a new ActivityCallback and a new ComponentCallback are
        // registered with this application.
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityCallback());
        registerComponentCallbacks(new ComponentCallback());
    }
}
