/*
 * A RelativeLayout that holds a native item's web banner, countdown timer, progress bar and close
 * cross, and runs the countdown that hides the timer and then reveals the cross. startCrossTimer
 * pushes a length in milliseconds into startTimer, and the constructor's pipelines turn it into
 * 100 ms ticks published through elapsed, which drive the progress bar, the timer text and the
 * finish check. A background and foreground round trip stops the ticks and restarts the countdown
 * with the time left. itemShown, itemCrossClicked and itemClosed publish item_shown, cross_clicked
 * and item_closed with the ad options and analytic data.
 */
package com.obrinex.crosspromonative;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obrinex.adfactory.ui.ProgressTimer;
import com.obrinex.crosspromonative.options.NativeAdOptions;
import com.obrinex.crosspromonative.options.NativeOptionsCluster;
import com.obrinex.crosspromonative.options.NativeTimerOptions;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Views;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SubstrateLayout extends RelativeLayout {

    /**
     * Tick length in milliseconds; elapsed advances in steps of this size.
     */
    public static final int PERIOD = 100;

    private WebView banner;
    private ProgressTimer timer;
    private View cross;
    private ProgressBar progressBar;
    private NativeOptionsCluster options;
    /**
     * Holds the current countdown length in ms; each new value restarts the tick pipeline through
     * switchMap, and as a BehaviorSubject it replays the latest length to the withLatestFrom
     * readers.
     */
    private BehaviorSubject<Integer> startTimer = BehaviorSubject.create();
    /**
     * Disposing this stops background resumes from restarting the countdown; it is disposed when
     * the timer finishes or the item closes.
     */
    private final Disposable timerDisposable;
    private String bannerId;
    private String eventName;
    private Map<String, String> analyticData;
    /**
     * Optional callback run by itemClosed before item_closed is published.
     */
    private ClosingProtocol closingProtocol;

    public SubstrateLayout(Context context, Map<String, String> analyticData, NativeOptionsCluster options) {
        super(context);
        this.options = options;
        this.analyticData = analyticData;

        NativeAdOptions adOptions = options.getNativeAdOptions();
        this.bannerId = adOptions.getBannerId();

        // Milliseconds counted since the latest start, going back to 0 whenever startTimer emits;
        // shared by the resume, progress and text pipelines. For example, with a 5000 ms length
        // and a background at elapsed 2000, the resume pipeline pushes 3000 as the new length once
        // the foreground returns.
        BehaviorSubject<Long> elapsed = BehaviorSubject.create();

        // after a background/foreground round trip, restart the timer with the remaining time
        this.timerDisposable = startTimer
                .switchMap(duration -> Observable.zip(
                        ComponentCallback.onBackground,
                        ComponentCallback.onForeground,
                        (x, a) -> x)
                        .take(1)
                        .flatMap(x -> elapsed)
                        .doOnNext(x -> this.startTimer.onNext(duration - x.intValue())))
                .subscribe();

        // Each length shows the timer and progress bar as the options say and hides the cross,
        // then counts 0, 100, 200 ms on ticks every 100 ms until it reaches the length or the app
        // goes to background. Since the first tick reports 0, a 3000 ms length finishes on the
        // 31st tick, about 3.1 s in. take(1) ends the whole pipeline after the first finish, which
        // shows the cross per options.
        this.startTimer
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(integer -> onTimerStart(options.getTimerOptions().isActive(), options.getProgressOptions().isActive()))
                .observeOn(Schedulers.computation())
                .switchMap(integer -> Observable.interval(PERIOD, TimeUnit.MILLISECONDS)
                        .takeUntil(ComponentCallback.onBackground)
                        .map(t -> t * PERIOD)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(elapsed::onNext)
                        .filter(time -> time >= integer))
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(b -> onTimerFinish(options.getNativeCrossOptions().isActive()))
                .subscribe();

        // The max comes from the first length only, and progress is that first length minus the
        // time left in the current run, so it keeps growing across resumes: first 5000, resumed
        // with 3000, elapsed 500 gives 5000 - 2500 = 2500.
        this.startTimer
                .take(1)
                .doOnNext(integer -> setMax(integer))
                .switchMap(integer -> elapsed.withLatestFrom(
                        this.startTimer,
                        (x, y) -> Pair.create(x, y))
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(pair -> setProgress(integer, pair))
                )
                .subscribe();

        // Shows the whole seconds left plus one: length 3000 and elapsed 500 leave 2500 ms, giving
        // 2 + 1 = "3". elapsed is fed on the main thread, so setText runs there.
        elapsed
                .filter(x -> x % 10 == 0)
                .withLatestFrom(this.startTimer, (x, y) -> Pair.create(x, y))
                .doOnNext(pair -> timer.setText(TimeUnit.MILLISECONDS.toSeconds(pair.second - pair.first) + 1 + ""))
                .subscribe();

    }

    private void setProgress(Integer integer, Pair<Long, Integer> pair) {
        progressBar.setProgress(integer - (pair.second - pair.first.intValue()));
        timer.setProgress(integer - (pair.second - pair.first.intValue()));
    }

    private void setMax(Integer integer) {
        progressBar.setMax(integer);
        timer.setMax(integer);
    }

    public String getBannerId() {
        return bannerId;
    }

    public NativeOptionsCluster getOptions() {
        return options;
    }

    public void setOptions(NativeOptionsCluster options) {
        this.options = options;
    }

    public WebView getBanner() {
        return banner;
    }

    public void setBanner(WebView banner) {
        // Detaches the new view from any old parent and the old view from this layout before
        // adding, so a replacement leaves one banner here.
        Views.removeFromParent(banner);
        Views.removeFromParent(this.banner);
        this.banner = banner;
        this.addView(banner);
    }

    public View getTimer() {
        return timer;
    }

    public void setTimer(ProgressTimer timer) {
        this.timer = timer;
        this.addView(timer);
    }

    public View getCross() {
        return cross;
    }

    public void setCross(View cross) {
        Views.removeFromParent(cross);
        Views.removeFromParent(this.cross);
        this.cross = cross;
        this.addView(cross);
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        Views.removeFromParent(progressBar);
        Views.removeFromParent(this.progressBar);
        this.progressBar = progressBar;
        this.addView(progressBar);
    }

    public ClosingProtocol getClosingProtocol() {
        return closingProtocol;
    }

    public void setClosingProtocol(ClosingProtocol closingProtocol) {
        this.closingProtocol = closingProtocol;
    }

    public Map<String, String> getAnalyticData() {
        return analyticData;
    }

    /**
     * Needs timer, cross, progressBar and options set first, because onTimerStart and the progress
     * pipelines use them with no null checks. durationTime is multiplied by 1000 into ms, so 5
     * becomes 5000.
     */
    public void startCrossTimer() {
        NativeTimerOptions timerOptions = this.options.getTimerOptions();
        this.startTimer.onNext(timerOptions.getDurationTime() * 1000);
    }

    private void onTimerStart(boolean timerVisibility, boolean progressBarVisibility) {
        this.progressBar.setVisibility(ViewUtils.visible(progressBarVisibility));
        this.timer.setVisibility(ViewUtils.visible(timerVisibility));
        this.cross.setVisibility(View.GONE);
    }

    private void onTimerFinish(boolean crossVisibility) {
        // Stops resume restarts once the cross is shown; the tick pipeline has already ended
        // through take(1).
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        this.timer.setVisibility(View.GONE);
        this.cross.setVisibility(ViewUtils.visible(crossVisibility));
    }

    public String getEventName() {
        return eventName;
    }

    public void itemShown(String source, String eventName) {
        // Kept for getEventName, which returns null until this runs.
        this.eventName = eventName;
        NativeAdOptions adOptions = options.getNativeAdOptions();
        Rx.publish("item_shown",
                source,
                "banner_id", adOptions.getBannerId(),
                "event_name", eventName,
                "type", adOptions.getType(),
                "ad_kind", adOptions.getAdKind(),
                "analytic_data", analyticData);
    }

    public void itemCrossClicked(String source, String eventName) {
        NativeAdOptions adOptions = options.getNativeAdOptions();
        Rx.publish("cross_clicked",
                source,
                "banner_id", adOptions.getBannerId(),
                "type", adOptions.getType(),
                "ad_kind", "native",
                "event_name", eventName,
                "analytic_data", analyticData);
    }

    public void itemClosed(String source, String eventName) {
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        NativeAdOptions adOptions = options.getNativeAdOptions();
        if (closingProtocol != null) {
            closingProtocol.closed();
        }
        Rx.publish("item_closed",
                source,
                "banner_id", adOptions.getBannerId(),
                "event_name", eventName,
                "type", adOptions.getType(),
                "ad_kind", adOptions.getAdKind(),
                "analytic_data", analyticData);
    }

    /**
     * Callback set through setClosingProtocol and called once for each itemClosed call.
     */
    interface ClosingProtocol {
        void closed();
    }
}
