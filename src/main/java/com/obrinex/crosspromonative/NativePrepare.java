/*
 * Builds the full-screen native offer view and connects it to the app in both directions. The
 * constructor puts the ad's WebView, a close cross, a countdown timer and a progress bar into a
 * SubstrateLayout. It then subscribes to page callbacks from the JavaScript bridge and forwards
 * them to the Rx event bus or to the purchase subjects in the options. In the other direction,
 * values such as language, region, purchase information and purchase results are stored in
 * BehaviorSubject fields and sent to the page as javascript: calls, but only after the page first
 * reports a finished load. Every subscription goes into one CompositeDisposable, which is disposed
 * when the substrate reports that it closed.
 */
package com.obrinex.crosspromonative;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obrinex.adfactory.ui.ProgressTimer;
import com.obrinex.crosspromonative.javascript.JavaScriptCallback;
import com.obrinex.crosspromonative.javascript.JavaScriptCallbackNative;
import com.obrinex.crosspromonative.javascript.OfferWebViewClient;
import com.obrinex.crosspromonative.javascript.WebClientCallback;
import com.obrinex.crosspromonative.options.NativeAdOptions;
import com.obrinex.crosspromonative.options.NativeCrossOptions;
import com.obrinex.crosspromonative.options.NativeOptionsCluster;
import com.obrinex.crosspromonative.options.NativePreferenceExtras;
import com.obrinex.crosspromonative.options.NativeProgressOptions;
import com.obrinex.crosspromonative.options.NativePurchaseExtras;
import com.obrinex.crosspromonative.options.NativePurchaseOptions;
import com.obrinex.crosspromonative.options.NativeTimerOptions;
import com.obrinex.rxbase.Rx;
import com.obrinex.rxbase.Wrapper;
import com.obrinex.utils.DictionaryUtils;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Views;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the WebViewClient's callback target, through the three load-event subjects, and as the
 * substrate's closing hook, which ends all subscriptions.
 */
public class NativePrepare implements WebClientCallback, SubstrateLayout.ClosingProtocol {
    /**
     * Used both as the log tag and as the source argument of every Rx.publish call in this class.
     */
    private static final String TAG = "eco-native-prepare";
    /**
     * Each BehaviorSubject holds the latest value for one page-side JavaScript function and
     * replays it on subscription, so a value set before the page finishes loading is still
     * delivered once loading completes.
     */
    BehaviorSubject<String> language = BehaviorSubject.create();
    BehaviorSubject<String> region = BehaviorSubject.create();
    BehaviorSubject<String> autoDismissTimeForSpecialOffer = BehaviorSubject.create();
    BehaviorSubject<String> sale = BehaviorSubject.create();
    BehaviorSubject<String> purchasesInformation = BehaviorSubject.create();
    BehaviorSubject<String> textForClose = BehaviorSubject.create();
    BehaviorSubject<String> didPurchase = BehaviorSubject.create();
    BehaviorSubject<String> didRestore = BehaviorSubject.create();
    BehaviorSubject<String> preferencesDidChange = BehaviorSubject.create();
    BehaviorSubject<String> currentPreferences = BehaviorSubject.create();
    BehaviorSubject<String> customOptions = BehaviorSubject.create();
    /**
     * The root view of the offer; the constructor announces it as "content_view" in the
     * "view_ready" event.
     */
    private final SubstrateLayout substrate;
    /**
     * The client receives onFSError and onFSShown through onError() and onShow(); nothing in this
     * class subscribes to them.
     */
    private PublishSubject<Integer> onFSError = PublishSubject.create();
    /**
     * Gates every push to the page: each outgoing subscription waits for its first emission.
     * Because it is a PublishSubject, an emission made before those subscriptions exist is not
     * replayed.
     */
    private PublishSubject<Integer> onFSFinishLoad = PublishSubject.create();
    private PublishSubject<Integer> onFSShown = PublishSubject.create();
    /**
     * Source of the page-to-app events (purchase, restore, close, preferences) that
     * receiveJsCallback subscribes to.
     */
    private JavaScriptCallback javaScriptCallback = JavaScriptCallbackNative.getInstance();
    /**
     * Collects every subscription made by this object so that closed() can end them in one call.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Order matters here: the WebView client is attached and all subscriptions are registered
     * before region, language and customization are set. The banner is placed into the substrate
     * last, and "view_ready" is published only after the substrate is fully wired.
     */
    public NativePrepare(Context context, NativeOptionsCluster options) {
        Map<String, String> analyticData = getAnalyticData(options);
        NativeAdOptions adOptions = options.getNativeAdOptions();
        substrate = new SubstrateLayout(context, analyticData, options);
        substrate.setBackgroundColor(Color.BLACK);
        substrate.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        WebView banner = bannerHandling(options, context);
        // 30 is the cross size; the timer below reuses it as its own width and height, and the
        // progress bar takes its vertical placement from the timer.
        ImageView cross = crossHandling(context, options, 30);
        ProgressTimer timer = timerHandling(context, options, 30, 10);
        ProgressBar progressBar = progressBarHandling(context, options);
        Logger.d(TAG, "substrateHandler:" + substrate);
        // JavaScript must be enabled for the javascript: calls that push values to the page, and
        // for the page's bridge callbacks.
        banner.getSettings().setJavaScriptEnabled(true);
        // OfferWebViewClient reports load events through this object's subjects; a finished load
        // is what releases the queued pushes to the page.
        banner.setWebViewClient(new OfferWebViewClient(this, context));
        receiveJsCallback(options, analyticData, adOptions.getEventName());
        callJsMethods(options, this, banner, context);
        // These go into BehaviorSubjects that are already subscribed, so they are sent as soon as
        // the first finished-load signal arrives.
        setRegion(options.getDeviceOptions().getRegion());
        setLanguage(options.getDeviceOptions().getLocale());
        setCustomization(options.getNativeCustomOptions().getParams());
        // Detaches the WebView from any earlier parent first, since an Android view can have only
        // one parent.
        Views.removeFromParent(banner);
        substrate.setBanner(banner);
        substrate.setProgressBar(progressBar);
        substrate.setCross(cross);
        substrate.setTimer(timer);
        // Registers closed() so that dismissing the substrate disposes every subscription held by
        // this object.
        substrate.setClosingProtocol(this);
        // Tells listeners on the Rx bus that the native view exists, giving its ids and the
        // substrate as the view to show.
        Rx.publish("view_ready", TAG, "type", "native",
                "banner_id", adOptions.getBannerId(),
                "event_name", adOptions.getEventName(),
                "content_view", substrate
        );
    }

    private ProgressBar progressBarHandling(Context context, NativeOptionsCluster options) {
        // The horizontal style gives a flat bar whose fill grows toward its maximum.
        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        NativeTimerOptions timerOptions = options.getTimerOptions();
        NativeProgressOptions progressBarOptions = options.getProgressOptions();
        // The range is the timer duration scaled by 1000; for example a 5-second duration gives a
        // maximum of 5000.
        progressBar.setMax(timerOptions.getDurationTime() * 1000);
        // SRC_IN recolors the bar's progress drawable with the configured color while keeping the
        // drawable's shape.
        progressBar.getProgressDrawable().setColorFilter(
                progressBarOptions.getColor(), PorterDuff.Mode.SRC_IN);

        // The bar takes the timer's vertical position so it lines up with the countdown.
        int position = ViewUtils.verticalPosition(timerOptions.getPosition());

        // A MATCH_PARENT width is passed with the CENTER_IN_PARENT rule. The bar sits at the
        // timer's vertical position, offset by the timer line's indent.
        ViewUtils.setSizeAndPosition(progressBar, RelativeLayout.LayoutParams.MATCH_PARENT,
                progressBarOptions.getWidthOfProgressLine(), RelativeLayout.CENTER_IN_PARENT, position, timerOptions.getIndentFromEdgeOfTimerLine());
        return progressBar;
    }

    private WebView bannerHandling(NativeOptionsCluster options, Context context) {
        // The ad view from the options must be a WebView; any other view type makes this cast
        // throw ClassCastException.
        return (WebView) options.getNativeAdOptions().getView();
    }

    private ImageView crossHandling(Context context, NativeOptionsCluster options, int size) {
        ImageView cross = new ImageView(context);
        NativeCrossOptions crossOptions = options.getNativeCrossOptions();
        // A round background shape is tinted with the configured color behind the close icon.
        GradientDrawable d = (GradientDrawable) context.getResources().getDrawable(R.drawable.round);
        d.setColor(crossOptions.getBackgroundColor());
        cross.setBackgroundDrawable(d);
        cross.setImageDrawable(context.getResources().getDrawable(R.drawable.close_btn));
        // Horizontal and vertical placement both come from the one position option.
        int x = ViewUtils.horizontalPosition(crossOptions.getPosition());
        int y = ViewUtils.verticalPosition(crossOptions.getPosition());
        // An inactive cross is still created and added, but hidden.
        cross.setVisibility(ViewUtils.visible(crossOptions.isActive()));
        // Width and height are both set to size, which gives a square cross.
        ViewUtils.setSizeAndPosition(cross, size, size, x, y);
        return cross;
    }

    private ProgressTimer timerHandling(Context context, NativeOptionsCluster options, int crossSize, int margin) {
        ProgressTimer timer = new ProgressTimer(context);
        NativeTimerOptions timerOptions = options.getTimerOptions();
        // Line color, line width and number color come from the timer options; the timer's drawing
        // itself is done in ProgressTimer.
        timer.setProgressColor(timerOptions.getColorOfTimerLine());
        timer.setWidthOfTimerLine(timerOptions.getWidthOfTimerLine());
        timer.setTextColor(timerOptions.getTextColorOfNumber());
        timer.setPadding(0, 0, 0, 0);
        timer.setGravity(Gravity.CENTER);
        int x = ViewUtils.horizontalPosition(timerOptions.getPosition());
        int y = ViewUtils.verticalPosition(timerOptions.getPosition());
        timer.setVisibility(ViewUtils.visible(timerOptions.isActive()));
        // The timer is given the cross's size on both axes, and its placement follows the timer
        // options.
        ViewUtils.setSizeAndPosition(timer, crossSize, crossSize, x, y);
        return timer;

    }

    /**
     * These three entries go to the substrate and are attached to every "need_close" event.
     */
    private Map<String, String> getAnalyticData(NativeOptionsCluster options) {
        Map<String, String> ret = new HashMap<>();
        ret.put("promo_id", options.getNativeAdOptions().getPromoId());
        ret.put("ad_type", options.getNativeAdOptions().getType());
        ret.put("smartads_behaviour", options.getNativeAdOptions().getBehaviorVersion());
        return ret;
    }


    /**
     * Subscribes to each page-to-app event; both purchase handlers listen to the same onPurchase
     * stream, so one page purchase request triggers both.
     */
    private void receiveJsCallback(NativeOptionsCluster options, Map<String, String> analyticData, String eventName) {
        disposables.add(onRestorePurchasesSubscription(options));
        disposables.add(onMockPurchaseSubscription(options));
        disposables.add(onPurchaseSubscription(options));
        disposables.add(onNeedCloseSubscription(options, analyticData, eventName));
        disposables.add(onGetPreferencesSubscription());
        disposables.add(onSetPreferencesSubscription());
    }

    private Disposable onSetPreferencesSubscription() {
        // The raw preference payload from the page is published unchanged as "set_preference".
        return javaScriptCallback.onSetPreferences()
                .subscribe(v -> {
                    Rx.publish("set_preference", TAG, v);
                });
    }

    private Disposable onGetPreferencesSubscription() {
        // Parses the page payload as a JSON array and publishes its elements as a list; for
        // example "[1,\"a\"]" becomes [1, "a"]. A payload that fails to parse is logged, and the
        // error is replaced by an empty stream, so this subscription completes and ignores later
        // requests.
        return javaScriptCallback.onGetPreferences()
                .map(JSONArray::new)
                .flatMap(jsonArray -> Observable.range(0, jsonArray.length())
                        .map(jsonArray::get)
                        .toList()
                        .toObservable()
                )
                .doOnError(error -> Logger.e(TAG, error.getMessage()))
                .onErrorResumeNext((Throwable error) -> Observable.empty())
                .subscribe(data -> {
                            Rx.publish("get_preference", TAG, data);
                        }
                );
    }

    private Disposable onNeedCloseSubscription(NativeOptionsCluster options, Map<String, String> analyticData, String eventName) {
        return javaScriptCallback.onNeedClose()
                .doOnNext(nc -> {
                    // Publishes "need_close" with ad identity, kind and analytic data.
                    Rx.publish("need_close", TAG, "banner_id", options.getNativeAdOptions().getBannerId(), "type", options.getNativeAdOptions().getType(),
                            "ad_kind", "native",
                            "event_name", eventName, "analytic_data", analyticData);
                })
                .subscribe();
    }

    private Disposable onPurchaseSubscription(NativeOptionsCluster options) {
        return javaScriptCallback.onPurchase()
                .subscribe(v -> {
                    // Hands the requested product name, paired with the ad type, to the purchase
                    // subject in the options.
                    options.getPurchaseExtras().getPurchaseProduct().onNext(Pair.create(v, options.getNativeAdOptions().getType()));
                });
    }

    private Disposable onMockPurchaseSubscription(NativeOptionsCluster options) {
        return javaScriptCallback.onPurchase()
                .flatMap(productName -> {
                    // Looks up the requested name in both product lists; a name that matches
                    // several entries emits once per match, and a name with no match emits
                    // nothing.
                    return Observable.merge(
                            Observable.fromIterable(
                                    options.getPurchaseOptions().getInapps()
                            ),
                            Observable.fromIterable(
                                    options.getPurchaseOptions().getSubscriptions()
                            )
                    ).filter(p -> productName.equals(p.get("name")));
                })
                .map(product -> {
                    // In-app products are checked first, so an entry found in both lists is
                    // reported as "purchaseInApp".
                    if (options.getPurchaseOptions().getInapps().contains(product))
                        return Pair.create("purchaseInApp", product);
                    if (options.getPurchaseOptions().getSubscriptions().contains(product))
                        return Pair.create("purchaseSubscription", product);
                    return Pair.create("", "");

                })
                .subscribe(res -> {
                    // Publishes the event name chosen above, with the matching product map as its
                    // payload.
                    Rx.publish(res.first, TAG, res.second);
                });
    }

    private Disposable onRestorePurchasesSubscription(NativeOptionsCluster options) {
        return javaScriptCallback.onRestorePurchases()
                .doOnNext(v -> {
                    // The restore request goes into the restore subject before "restorePurchases"
                    // is published, because doOnNext runs ahead of the subscriber.
                    options.getPurchaseExtras().getRestoreProduct().onNext("restore");
                })
                .subscribe(v -> {
                    Rx.publish("restorePurchases", TAG);
                });
    }

    /**
     * Subscribes every app-to-page flow: purchase and preference results from the extras feed the
     * BehaviorSubjects, and one subscription per subject pushes that subject's value to the page.
     */
    private void callJsMethods(NativeOptionsCluster options, WebClientCallback callback, WebView offerView, Context context) {
        NativePurchaseOptions purchaseOptions = options.getPurchaseOptions();
        NativePurchaseExtras purchaseExtras = options.getPurchaseExtras();
        NativePreferenceExtras preferenceExtras = options.getPreferenceExtras();
        // Builds the purchase-information JSON from the stored product lists and rebuilds it on
        // every list update.
        disposables.add(getMockPurchaseInformation(purchaseOptions, purchaseExtras));
        disposables.add(getUpdateProductsSubscribe(purchaseExtras));
        disposables.add(getPurchaseDidCompleteSubscribe(purchaseExtras));
        disposables.add(getRestoreDidCompleteSubscribe(purchaseExtras));
        disposables.add(getRestoreDidFailWithErrorSubscribe(purchaseExtras));
        disposables.add(getDidFailToUpdateInAppsAndSubscriptionWithErrorSubscribe(purchaseExtras));
        disposables.add(getCurrentPreferencesSubscribe(preferenceExtras));
        disposables.add(getPreferenceChangeSubscribe(preferenceExtras));
        disposables.add(onTextCloseSubscription(offerView, context));
        disposables.add(onLanguageSubscription(offerView, context));
        disposables.add(onRegionSubscription(offerView, context));
        disposables.add(onPurchaseInformationSubscription(offerView, context));
        disposables.add(onAutoDismissTimeForSpecialOfferSubscription(offerView, context));
        disposables.add(onSaleSubscription(offerView, context));
        disposables.add(onDidPurchaseSubscription(offerView, context));
        disposables.add(onDidRestoreSubscription(offerView, context));
        disposables.add(onPreferencesDidChangeSubscription(offerView, context));
        disposables.add(onCurrentPreferencesSubscription(offerView, context));
        disposables.add(onCustomizationSubscription(offerView, context));
    }

    /**
     * One JSONObject is shared by every emission. Each emission of in-app products rewrites its
     * "inapps" key, and each emission of subscriptions rewrites its "subscriptions" key; the
     * object is then turned into a string for setPurchasesInformation.
     */
    private Disposable getMockPurchaseInformation(NativePurchaseOptions purchaseOptions, NativePurchaseExtras purchaseExtras) {
        return Observable.just(new JSONObject())
                .flatMap(json -> {
                    // Starts with the current in-app list, then follows later updates, storing
                    // each update back into the purchase options.
                    return Observable.just(purchaseOptions.getInapps())
                            .mergeWith(purchaseExtras.getInAppsDidUpdate().doOnNext(purchaseOptions::setInapps))
                            .flatMap(inapps -> {
                                return setJson("inapps", json, inapps);
                            });
                })
                .flatMap(json -> {
                    // The current subscriptions are read when each in-app emission arrives, so an
                    // in-app update is sent together with the latest stored subscriptions.
                    return Observable.just(purchaseOptions.getSubscriptions())
                            .mergeWith(purchaseExtras.getSubscriptionsDidUpdate().doOnNext(purchaseOptions::setSubscriptions))
                            .flatMap(subscriptions -> {
                                return setJson("subscriptions", json, subscriptions);
                            });
                })
                .map(JSONObject::toString)
                .subscribe(this::setPurchasesInformation);
    }

    /**
     * Sends product updates from the extras to the page as purchase information.
     */
    private Disposable getUpdateProductsSubscribe(NativePurchaseExtras purchaseExtras) {
        return purchaseExtras.getUpdatePurchaseProduct()
                .map(JSONObject::toString)
                .subscribe(this::setPurchasesInformation);
    }

    /**
     * Three sources feed purchaseDidComplete: in-app results wrapped under "inapps", subscription
     * results wrapped under "subscriptions", and a ready JSON object sent as-is.
     */
    private Disposable getPurchaseDidCompleteSubscribe(NativePurchaseExtras purchaseExtras) {
        return Observable.merge(
                purchaseExtras.getInAppPurchaseDidComplete()
                        .flatMap(params -> {
                            return handleParams("inapps", params);
                        }),
                purchaseExtras.getSubscriptionPurchaseDidComplete()
                        .flatMap(params -> {
                            return handleParams("subscriptions", params);
                        }),
                purchaseExtras.getPurchaseDidComplete().map(JSONObject::toString)
        ).subscribe(this::setDidPurchase);
    }

    /**
     * Mirrors the purchase flow for restores, feeding purchaseDidRestore on the page.
     */
    private Disposable getRestoreDidCompleteSubscribe(NativePurchaseExtras purchaseExtras) {
        return Observable.merge(
                purchaseExtras.getInAppRestoreDidComplete()
                        .flatMap(params -> {
                            return handleParams("inapps", params);
                        }),
                purchaseExtras.getSubscriptionRestoreDidComplete()
                        .flatMap(params -> {
                            return handleParams("subscriptions", params);
                        }),
                purchaseExtras.getRestoreDidCompete().map(JSONObject::toString)
        ).subscribe(this::setDidRestore);
    }

    /**
     * A restore failure reaches the page through the same restore channel, wrapped under "errors".
     */
    private Disposable getRestoreDidFailWithErrorSubscribe(NativePurchaseExtras purchaseExtras) {
        return purchaseExtras.getRestoreDidFailWithError()
                .flatMap(params -> {
                    return handleParams("errors", params);
                })
                .subscribe(this::setDidRestore);
    }

    /**
     * A product-update failure reaches the page as purchase information wrapped under "errors",
     * which replaces the last product information held by the subject.
     */
    private Disposable getDidFailToUpdateInAppsAndSubscriptionWithErrorSubscribe(NativePurchaseExtras purchaseExtras) {
        return purchaseExtras.getDidFailToUpdateInAppsAndSubscriptionsWithError()
                .flatMap(params -> {
                    return handleParams("errors", params);
                })
                .subscribe(this::setPurchasesInformation);
    }

    /**
     * Forwards the app's current preferences to the page unchanged.
     */
    private Disposable getCurrentPreferencesSubscribe(NativePreferenceExtras preferenceExtras) {
        return preferenceExtras.getOnCurrentPreferences()
                .doOnNext(data -> {
                    currentPreferences(data);
                })
                .subscribe();
    }

    /**
     * Only the event is forwarded; the change data is dropped and the page is sent no payload.
     */
    private Disposable getPreferenceChangeSubscribe(NativePreferenceExtras preferenceExtras) {
        return preferenceExtras.getOnPreferenceChange()
                .doOnNext(data -> {
                    preferencesDidChange();
                })
                .subscribe();
    }

    /**
     * combineLatest emits only after both sources have emitted, so nothing is sent before the
     * first finished load. After that, each new value of the subject is sent, while take(1)
     * ignores later load signals. JSONObject.quote turns the value into an escaped string literal;
     * for example true becomes setTextForClose("true").
     */
    private Disposable onTextCloseSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                textForClose.map(value -> "setTextForClose(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating as the close-text push, calling setLanguage on the page with the latest locale.
     */
    private Disposable onLanguageSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                language.map(value -> "setLanguage(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling setRegion on the page.
     */
    private Disposable onRegionSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                region.map(value -> "setRegion(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling setPurchasesInformation with product information or update errors.
     */
    private Disposable onPurchaseInformationSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                purchasesInformation.map(value -> "setPurchasesInformation(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling setAutoDismissTimeForSpecialOffer; its value arrives only through the
     * public setter.
     */
    private Disposable onAutoDismissTimeForSpecialOfferSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                autoDismissTimeForSpecialOffer.map(value -> "setAutoDismissTimeForSpecialOffer(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(
                        res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling setSale; its value arrives only through the public setter.
     */
    private Disposable onSaleSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                sale.map(value -> "setSale(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(
                        res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling purchaseDidComplete with the JSON built in
     * getPurchaseDidCompleteSubscribe.
     */
    private Disposable onDidPurchaseSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                didPurchase.map(value -> "purchaseDidComplete(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(
                        res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling purchaseDidRestore with either a restore result or an "errors" payload.
     */
    private Disposable onDidRestoreSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                didRestore.map(value -> "purchaseDidRestore(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(
                        res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling preferencesDidChange; the argument carries no data, because only the
     * event matters.
     */
    private Disposable onPreferencesDidChangeSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                preferencesDidChange.map(value -> "preferencesDidChange(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling currentPreferences with the app's preference data.
     */
    private Disposable onCurrentPreferencesSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                currentPreferences.map(value -> "currentPreferences(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    /**
     * Same gating, calling setCustomization with the serialized custom options.
     */
    private Disposable onCustomizationSubscription(WebView offerView, Context context) {
        return Observable.combineLatest(
                customOptions.map(value -> "setCustomization(" + JSONObject.quote(value) + ")"),
                onFSFinishLoad.take(1),
                (v, r) -> v
        )
                .doOnNext(res -> offerView.loadUrl("javascript:" + res))
                .subscribe(res -> {
                        },
                        err -> {
                            Wrapper.ecoErrorSend(TAG, err, getErrorMap(offerView, context));
                        }
                );
    }

    private HashMap<String, String> getErrorMap(WebView offerView, Context context) {
        // The anonymous subclass fills the map inline; it records the WebView's string form and
        // the context's class name for error reports.
        return new HashMap<String, String>() {{
            put("offerView", String.valueOf(offerView));
            put("context", context.getClass().getSimpleName());
        }};
    }

    /**
     * Wraps the payload under one key and serializes it; for example key "errors" with {code=1}
     * gives {"errors":{"code":1}}.
     */
    private Observable<String> handleParams(String key, Map<String, Object> purchasePayload) {
        return Observable.just(new JSONObject())
                .doOnNext(json -> json.put(key, new JSONObject(purchasePayload)))
                .map(JSONObject::toString);
    }

    // Collects price info of non-empty products under json[id], keyed by product name
    private Observable<JSONObject> setJson(String id, JSONObject json, List<Map<String, Object>> settingInfo) {
        // The per-product entries collect here and are put into json only once, after the last
        // product is processed; with no product, the empty object replaces the earlier entries.
        final JSONObject inappJson = new JSONObject();
        // For example, [{name=a, price=1, price_with_sale=0.5}, {}] with id "inapps" gives
        // {"inapps":{"a":{"price":1,"price_with_sale":0.5}}}; the empty map is skipped, and a
        // repeated name keeps the last entry.
        return Observable.fromIterable(settingInfo)
                .filter(i -> i.size() > 0)
                .flatMap(v -> {
                    // A missing price or price_with_sale leaves that key out, because
                    // JSONObject.put with a null value removes the name.
                    return Observable.just(new JSONObject())
                            .doOnNext(item -> item.put("price", v.get("price")))
                            .doOnNext(item -> item.put("price_with_sale", v.get("price_with_sale")))
                            .doOnNext(item -> inappJson.put((String) v.get("name"), item));
                })
                .takeLast(1)
                .doOnNext(item -> {
                            // takeLast(1) holds back until the product list is finished, so this
                            // write happens once, with every entry already in place.
                            json.put(id, inappJson);
                        }
                )
                .map(item -> json)
                .switchIfEmpty(Observable.fromCallable(() -> json.put(id, inappJson)));
    }

    /**
     * The Boolean is sent as the text "true" or "false".
     */
    public void setTextForClose(Boolean value) {
        textForClose.onNext(value.toString());
    }

    /**
     * The value is stored for the page; it is sent once the page has loaded, or at once if it
     * already has.
     */
    public void setLanguage(String value) {
        language.onNext(value);
    }

    /**
     * Converts the custom parameter map to JSON text for setCustomization; if conversion fails,
     * the failure is logged and the page gets no customization.
     */
    private void setCustomization(Map<String, Object> options) {
        try {
            customOptions.onNext(DictionaryUtils.toJSONObject(options).toString());
        } catch (JSONException e) {
            Logger.d(TAG, "not found custom options");
            e.printStackTrace();
        }

    }

    /**
     * Stored for the page's setRegion call.
     */
    public void setRegion(String value) {
        region.onNext(value);
    }

    /**
     * Also called internally with product JSON and with update errors; the page gets whichever
     * value arrived last.
     */
    public void setPurchasesInformation(String value) {
        purchasesInformation.onNext(value);
    }

    /**
     * The value is passed to the page as a quoted string, whatever its content.
     */
    public void setAutoDismissTimeForSpecialOffer(String value) {
        autoDismissTimeForSpecialOffer.onNext(value);
    }

    /**
     * Stored for the page's setSale call.
     */
    public void setSale(String value) {
        sale.onNext(value);
    }

    /**
     * Also fed by getPurchaseDidCompleteSubscribe with wrapped purchase results.
     */
    public void setDidPurchase(String value) {
        didPurchase.onNext(value);
    }

    /**
     * Also fed with restore results and restore errors.
     */
    public void setDidRestore(String value) {
        didRestore.onNext(value);
    }

    /**
     * Emits a placeholder because only the notification matters to the page.
     */
    public void preferencesDidChange() {
        preferencesDidChange.onNext("");
    }

    @Override
    public PublishSubject<Integer> onFinishLoad() {
        // OfferWebViewClient signals through this subject; its first emission releases every
        // pending push to the page.
        return this.onFSFinishLoad;
    }

    @Override
    public PublishSubject<Integer> onError() {
        return this.onFSError;
    }

    @Override
    public PublishSubject<Integer> onShow() {
        return this.onFSShown;
    }

    /**
     * Stores the app's preference data for the page's currentPreferences call.
     */
    public void currentPreferences(String data) {
        currentPreferences.onNext(data);
    }

    @Override
    public void closed() {
        // Disposing the composite ends every page and app subscription of this object;
        // subscriptions added to it afterwards are disposed at once.
        disposables.dispose();
    }

}
