/*
 * Models one cross-promotion banner offer built from a parameter map. parseParams copies two image
 * paths, a store link and a name into fields. loadResource downloads the image for the chosen size
 * and replaces that field with the local path, which getView then decodes into an animated,
 * clickable view. The isStandard flag picks either the 320x50 image and size or the 728x90 pair at
 * every step, so parsing must come before loading and loading before getView.
 */
package com.obrinex.crosspromobanner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.obrinex.resourcemanager.SAdResourceListener;
import com.obrinex.resourcemanager.SadResourceManager;
import com.obrinex.rxbase.exceptions.EcoParametersParsingException;
import com.obrinex.rxbase.exceptions.EcoRuntimeException;
import com.obrinex.standardbannerbase.base.BannerBaseEntity;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

public final class BannerOffer extends BannerBaseEntity {
  private static final String TAG = "eco-standard-crosspromo-entity";

  private final String className = BannerOffer.class.getSimpleName();
  /**
   * Static, so a URL pushed through setBaseUrl is shared by every offer, and as a BehaviorSubject
   * it keeps the latest value for later subscribers.
   */
  private static BehaviorSubject<String> baseUrl = BehaviorSubject.create();
  final private boolean isStandard;
  private String name;
  private String marketUrl;
  String image320x50;
  String image728x90;
  private String promoId;
  /**
   * Emits this offer on each touch-down; a PublishSubject replays nothing, so subscribers only see
   * clicks made after they subscribe.
   */
  private PublishSubject<Object> clickHandler = PublishSubject.create();

  public BannerOffer(
      final Map<String, Object> params,
      final boolean isStandard)
  {
    // Auto refresh is on only when is_auto_refresh holds Boolean.TRUE; a missing key or the string
    // "true" gives false.
    super(params, Boolean.TRUE.equals(params.get("is_auto_refresh")));
    this.isStandard = isStandard;
  }

  public static void setBaseUrl(String url) { baseUrl.onNext(url); }

  public String getImage320x50() {
    return image320x50;
  }

  public String getImage728x90() {
    return image728x90;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getMarketUrl() {
    return marketUrl;
  }

  /**
   * Same pipeline as the three helpers below: a missing key leaves the stream empty and
   * switchIfEmpty turns that into a parsing error, a failed String cast is wrapped by
   * onErrorResumeNext, and either error is stored in the inherited exception field rather than
   * thrown.
   */
  private void name() {
    getParams()
        .filter(params -> params.containsKey("name"))
        .map(params -> params.get("name"))
        .map(name -> (this.name = (String) name))
        .onErrorResumeNext(error -> {
          return Observable.error(new EcoParametersParsingException("name", className, error));
        })
        .switchIfEmpty(Observable.error(new EcoParametersParsingException("name", className)))
        .subscribe(
            (result) -> Logger.v(TAG, String.format("market_url: %s", result)),
            throwable -> {
              exception = (EcoRuntimeException) throwable;
            });
  }

  private void marketUrl() {
    getParams()
        .filter(params -> params.containsKey("market_url"))
        .map(params -> params.get("market_url"))
        .map(marketUrl -> (this.marketUrl = (String) marketUrl))
        .onErrorResumeNext(error -> {
          return Observable.error(new EcoParametersParsingException("market_url", className, error));
        })
        .switchIfEmpty(Observable.error(new EcoParametersParsingException("market_url", className)))
        .subscribe(
            (result) -> Logger.v(TAG, String.format("market_url: %s", result)),
            throwable -> {
              exception = (EcoRuntimeException) throwable;
            });
  }

  private void imageBig() {
    getParams()
        .filter(params -> params.containsKey("image_728x90"))
        .map(params -> params.get("image_728x90"))
        .map(image728x90 -> (this.image728x90 = (String) image728x90))
        .onErrorResumeNext(error -> {
          return Observable.error(new EcoParametersParsingException("image_728x90", className, error));
        })
        .switchIfEmpty(Observable.error(new EcoParametersParsingException("image_728x90", className)))
        .subscribe(
            (result) -> Logger.v(TAG, String.format("image728x90: %s", result)),
            throwable -> {
              exception = (EcoRuntimeException) throwable;
            });
  }

  private void imageSmall() {
    getParams()
        .filter(params -> params.containsKey("image_320x50"))
        .map(params -> params.get("image_320x50"))
        .map(image320x50 -> (this.image320x50 = (String) image320x50))
        .onErrorResumeNext(error -> {
          return Observable.error(new EcoParametersParsingException("image_320x50", className, error));
        })
        .switchIfEmpty(Observable.error(new EcoParametersParsingException("image_320x50", className)))
        .subscribe(
            (result) -> Logger.v(TAG, String.format("image320x50: %s", result)),
            throwable -> {
              exception = (EcoRuntimeException) throwable;
            });
  }

  @Override
  public void parseParams(Map<String, Object> params) {
    // The helpers run in this order and each failure overwrites exception, so with both market_url
    // and name missing only the name error is rethrown, and only after all four have run.
    super.parseParams(params);
    imageSmall();
    imageBig();
    marketUrl();
    name();
    if (exception != null) {
      throw new RuntimeException(exception);
    }
  }

  @Override
  public Observable<Object> loadResource(Context context, String baseUrl) {
    // A new manager is made on each call, under the same eco_standard name that
    // CPStandardBannerManager uses as its engine.
    SadResourceManager smartManager = new SadResourceManager(context, "eco_standard");
    return isStandard
        ? Observable.create(emitter -> {
            // The cache file name is the last path segment, e.g. promo/gif/ad_42.gif gives
            // ad_42.gif; the download URL is the baseUrl argument with the path appended
            // unchanged.
            final String fileName = this.image320x50.split("/")[this.image320x50.split("/").length - 1];
            smartManager.loadFile(baseUrl + image320x50, fileName, new SAdResourceListener() {

              @Override
              public void didLoadResource(String relativePathRes) {
                // getView later opens this local path; the stream emits once and never completes.
                image320x50 = relativePathRes;
                emitter.onNext(relativePathRes);
              }

              @Override
              public void didFailToLoadResource(String key, Throwable e) {
                // tryOnError drops the error if the subscriber is already disposed instead of
                // passing it to the global RxJava error handler.
                emitter.tryOnError(e);
              }
            });
          })
        : Observable.create(emitter -> {
            final String fileName = this.image728x90.split("/")[this.image728x90.split("/").length - 1];
            smartManager.loadFile(baseUrl + image728x90, fileName, new SAdResourceListener() {

              @Override
              public void didLoadResource(String relativePathRes) {
                image728x90 = relativePathRes;
                emitter.onNext(relativePathRes);
              }

              @Override
              public void didFailToLoadResource(String key, Throwable e) {
                emitter.tryOnError(e);
              }
            });
          });
  }

  @Override
  public View getView(Context context) {
    final String fileUrl = (isStandard) ? getImage320x50() : getImage728x90();
    String[] parts = fileUrl.split("/");
    // promoId drops everything from the first dot of the file name, so ad_42.gif gives ad_42 and
    // ad.v2.gif gives ad.
    promoId = parts[parts.length - 1].replaceAll("\\..+", "");
    return getAnimatedView(context, fileUrl, isStandard);
  }

  private MovieView getAnimatedView(Context context, String url, boolean isStandard) {
    // observeOn runs the view building on the Android main thread, and blockingGet makes the
    // caller wait for the finished view.
    return Single.just("").observeOn(AndroidSchedulers.mainThread())
        .map(s -> {
          final SadResourceManager smartresourceManager = new SadResourceManager(context, "eco_standard");
          final InputStream inputStream;
          if (smartresourceManager.checkExistFileInRes(url)) {
            String uri = smartresourceManager.getPath(url).replace("file:///", "");
            uri = uri.replace("android_res/raw", "android.resource://" + context.getPackageName() + "/raw");
            inputStream = context.getContentResolver().openInputStream(Uri.parse(uri));
          } else {
            String path = smartresourceManager.getPath(url).replace("file://", "");
            inputStream = new FileInputStream(path);
          }

          final android.graphics.Movie movie;
          try {
            movie = android.graphics.Movie.decodeStream(inputStream);
          } finally {
            inputStream.close();
          }
          final MovieView movieView = new MovieView(context, movie);
          movieView.setOnTouchListener((v, event) -> {
            // Only touch-down counts as a click, and returning false leaves every touch
            // unconsumed.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
              return false;
            }
            clickHandler.onNext(this);
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl)));
            return false;
          });
          // Sizes are dp scaled by screen density and rounded, e.g. density 2.625 turns 320 by 50
          // into 840 by 131 pixels.
          int width = toPixelUnits((isStandard) ? 320 : 728, context);
          int height = toPixelUnits((isStandard) ? 50 : 90, context);
          movieView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
          return movieView;
        })
        .blockingGet();
  }

  @Override
  public String getPromoId() {
    return promoId;
  }

  @Override
  public PublishSubject<Object> getClickHandler() {
    return clickHandler;
  }

  private static int toPixelUnits(int dipUnit, Context context) {
    float density = context.getResources().getDisplayMetrics().density;
    return Math.round(dipUnit * density);
  }

  @Override
  public String getSdkName() {
    return "cross_promo";
  }

}
