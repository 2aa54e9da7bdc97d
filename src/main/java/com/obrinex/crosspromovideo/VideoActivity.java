/*
 * Plays a configured promo video full screen and reports its life as analytics events. A caller
 * stores the options with setCpvOptions before the activity starts. onCreate copies them out,
 * styles the cross, timer, progress bar, volume button and interstitial, and wires the behaviour
 * as RxJava chains. The video length is pushed into startTimer, and a 30 ms interval turns it into
 * elapsed milliseconds on timerInterval; each tick moves the progress bar and countdown and can
 * fire the cross and presenter events. A pause stops the ticking, and after the matching resume
 * the countdown restarts from the remaining video time, while taps on the video or its panels open
 * the store page.
 */
package com.obrinex.crosspromovideo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obrinex.adfactory.ui.ProgressTimer;
import com.obrinex.crosspromovideo.options.CPVAdOptions;
import com.obrinex.crosspromovideo.options.CPVCrossOptions;
import com.obrinex.crosspromovideo.options.CPVFirstStaticViewOptions;
import com.obrinex.crosspromovideo.options.CPVOptionsCluster;
import com.obrinex.crosspromovideo.options.CPVProgressOptions;
import com.obrinex.crosspromovideo.options.CPVSecondStaticViewOptions;
import com.obrinex.crosspromovideo.options.CPVTimerOptions;
import com.obrinex.crosspromovideo.options.CPVTouchOptions;
import com.obrinex.crosspromovideo.options.CPVVideoOptions;
import com.obrinex.crosspromovideo.options.CPVVolumeOptions;
import com.obrinex.crosspromovideo.structs.Position;
import com.obrinex.rxbase.Rx;
import com.obrinex.sadmanager.base.RxActivity;
import com.obrinex.sadmanager.utils.RxUtils;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class VideoActivity extends RxActivity {

    private static final String TAG = "promo";
    /**
     * Must be set before the activity starts, otherwise onCreate finishes at once; it is set back
     * to null when a started activity is destroyed, so each launch needs a fresh call to
     * setCpvOptions.
     */
    static CPVOptionsCluster cpvOptions;

    /**
     * Current mute state of the video; true means the sound is off.
     */
    private final BehaviorSubject<Boolean> mute = BehaviorSubject.create();

    /**
     * Emits the remaining time in milliseconds from which the timer is (re)started.
     */
    private final BehaviorSubject<Integer> startTimer = BehaviorSubject.create();

    /**
     * Emits true when the cross duration has passed.
     */
    private final PublishSubject<Boolean> crossEvent = PublishSubject.create();

    /**
     * Emits true when the presenter duration has passed.
     */
    private final PublishSubject<Boolean> presenterEvent = PublishSubject.create();

    /**
     * Emits the elapsed time in milliseconds since the timer was last started.
     */
    private final BehaviorSubject<Long> timerInterval = BehaviorSubject.create();

    /**
     * Restarts the timer from the current video position after a pause and resume.
     */
    private final Disposable timerDisposable = startTimer
            .take(1)
            .switchMap(startValue -> startTimer
                    .switchMap(restart -> Observable
                            .zip(onPaused, onResumed, (a, b) -> a)
                            .take(1)
                            .flatMap(i -> timerInterval)
                            .doOnNext(integer -> resumeTimer(startValue, this.cpVideoPlayer.getSeekPosition()))))
            .subscribe();

    /**
     * Per-part options copied out of cpvOptions in onCreate and read by the later callbacks and
     * update methods.
     */
    CPVAdOptions cpvAdOptions;
    CPVCrossOptions crossOptions;
    CPVFirstStaticViewOptions firstStaticViewOptions;
    CPVSecondStaticViewOptions secondStaticViewOptions;
    CPVTimerOptions timerOptions;
    private CPVProgressOptions progressOptions;
    CPVVideoOptions videoOptions;
    CPVVolumeOptions volumeOptions;
    CPVTouchOptions touchOptions;
    /**
     * Cross and presenter delays in milliseconds, taken from the options in seconds times 1000 and
     * then capped or replaced by setDurationLimit once the video length is known.
     */
    private int crossDuration;
    private int presenterDuration;

    /**
     * Seeds timerInterval with 0 on the first pause if no tick has arrived yet; the resume chain
     * in timerDisposable reads timerInterval through flatMap, and an empty BehaviorSubject emits
     * nothing, so a pause before the first tick would otherwise leave that chain waiting.
     */
    public VideoActivity() {
        onPaused.filter(activity -> !timerInterval.hasValue())
                .take(1).doOnNext(activity -> timerInterval.onNext(0L)).subscribe();
    }

    private View background;
    private ImageView crossButton;
    private VideoView videoView;
    private ImageButton soundButton;
    private ProgressTimer timerView;
    private ProgressBar progressBar;

    private RelativeLayout interstitial;
    private TextView votes;
    private TextView gameTitle;
    private Button downloadButton;

    private LinearLayout starsContainer;
    private ImageView[] stars;
    private ImageView icon;
    /**
     * Wraps the VideoView; set to null in the destroy chain, which is why the mute handler checks
     * it before use.
     */
    private CPVideoPlayer cpVideoPlayer;

    /**
     * Must be called before the activity is launched, since onCreate reads this static value.
     */
    static public void setCpvOptions(CPVOptionsCluster cpvOptions) {
        VideoActivity.cpvOptions = cpvOptions;
    }

    /**
     * Restarts the countdown from what is left of the video: startTimerValue is the full length
     * first pushed into startTimer, so a 15000 ms video paused at position 6000 emits 9000, and
     * the chains in onCreate count again from zero towards 9000.
     */
    private void resumeTimer(Integer startTimerValue, int currentVideoPosition) {
        startTimer.onNext(startTimerValue - currentVideoPosition);
    }

    /**
     * Set when the video completes and sent as item_completed in the close event.
     */
    private boolean isPromoVideoPlayed;

    /**
     * Tick length in milliseconds of the countdown interval; elapsed time advances in steps of
     * this size.
     */
    public static final int PERIOD = 30;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_activity);
        // Views are bound before the options check; with no options there is nothing to configure
        // and the activity closes.
        bindViews();
        if (cpvOptions == null) {
            finish();
            return;
        }

        cpvAdOptions = cpvOptions.getCpvAdOptions();
        crossOptions = cpvOptions.getCpvCrossOptions();
        firstStaticViewOptions = cpvOptions.getCpvFirstStaticViewOptions();
        secondStaticViewOptions = cpvOptions.getCpvSecondStaticViewOptions();
        timerOptions = cpvOptions.getCpvTimerOptions();
        progressOptions = cpvOptions.getCpvProgressOptions();
        videoOptions = cpvOptions.getCpvVideoOptions();
        volumeOptions = cpvOptions.getCpvVolumeOptions();
        touchOptions = cpvOptions.getCpvTouchOptions();

        // Runs before any layout rule is added, because it can rewrite the Position objects that
        // the cross, volume and timer rules below read.
        solveConflictPosition(crossOptions, volumeOptions, timerOptions);

        Map<String, String> analyticData = getAnalyticData();

        // Only the exact values portrait and landscape lock the orientation, each still letting
        // the sensor flip within it; any other value leaves the orientation unchanged.
        if (cpvOptions.getOrientation().equals("portrait") || cpvOptions.getOrientation().equals("landscape")) {
            setRequestedOrientation(cpvOptions.getOrientation().equals("portrait") ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        background.setBackgroundColor(cpvOptions.getBackgroundColor());


        // Same steps for each corner element: drop sibling alignments, then add the vertical and
        // horizontal rules from its Position.
        RelativeLayout.LayoutParams crossLayoutParams = (RelativeLayout.LayoutParams) crossButton.getLayoutParams();
        clearLayoutParams(crossLayoutParams);
        crossLayoutParams.addRule(crossOptions.getPosition().getVerticalPosition());
        crossLayoutParams.addRule(crossOptions.getPosition().getHorizontalPosition());
        crossButton.setImageBitmap(crossOptions.getImageCross());
        // The cross stays hidden until the cross event calls onTimerFinish.
        crossButton.setVisibility(View.GONE);
        // mutate gives this view its own copy of the round shape, so setting the color does not
        // also recolor the volume button, which loads the same drawable.
        GradientDrawable crossBackShape = (GradientDrawable) getResources().getDrawable(R.drawable.round).mutate();
        crossBackShape.setColor(crossOptions.getBackgroundColor());
        crossButton.setBackground(crossBackShape);

        RelativeLayout.LayoutParams timerLayoutParams = (RelativeLayout.LayoutParams) timerView.getLayoutParams();
        clearLayoutParams(timerLayoutParams);
        timerLayoutParams.addRule(timerOptions.getPosition().getVerticalPosition());
        timerLayoutParams.addRule(timerOptions.getPosition().getHorizontalPosition());
        timerView.setTextColor(timerOptions.getTextColorOfNumber());
        timerView.setVisibility(timerOptions.isActive() ? View.VISIBLE : View.GONE);
        timerView.setBackgroundColor(timerOptions.getBackgroundColor());
        timerView.setWidthOfTimerLine(timerOptions.getWidthOfTimerLine());
        timerView.setProgressColor(timerOptions.getColorOfTimerLine());


        // New layout params replace those from the layout file, making the bar full width with a
        // height equal to the configured line width.
        progressBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(progressOptions.getColor(), PorterDuff.Mode.SRC_IN));
        progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, progressOptions.getWidthOfProgressLine()));


        RelativeLayout.LayoutParams volumeLayoutParams = (RelativeLayout.LayoutParams) soundButton.getLayoutParams();
        clearLayoutParams(volumeLayoutParams);
        volumeLayoutParams.addRule(volumeOptions.getPosition().getVerticalPosition());
        volumeLayoutParams.addRule(volumeOptions.getPosition().getHorizontalPosition());
        soundButton.setVisibility(volumeOptions.isActive() ? View.VISIBLE : View.GONE);
        GradientDrawable volumeBackShape = (GradientDrawable) getResources().getDrawable(R.drawable.round).mutate();
        volumeBackShape.setColor(volumeOptions.getBackgroundColor());
        soundButton.setBackground(volumeBackShape);

        interstitial.setBackgroundColor(firstStaticViewOptions.getBackgroundColor());
        // The first static panel is shown or hidden here; changePresenter later repaints it with
        // the second panel's options.
        interstitial.setVisibility(firstStaticViewOptions.isActive() ? View.VISIBLE : View.GONE);

        GradientDrawable downloadBackShape = (GradientDrawable) downloadButton.getBackground();
        downloadBackShape.setColor(firstStaticViewOptions.getBackgroundColorOfGetAppBtn());
        downloadButton.setTextColor(firstStaticViewOptions.getTextColorOfGetAppBtn());
        downloadButton.setText(firstStaticViewOptions.getTextOfGetAppBtn());


        icon.setImageBitmap(firstStaticViewOptions.getIcon());
        gameTitle.setTextColor(firstStaticViewOptions.getTextColorOfTitle());
        gameTitle.setText(firstStaticViewOptions.getTextOfTitle());


        // Closes the activity after getDurationTimeToClose seconds, e.g. 5 gives 5000 ms; the
        // filter drops the tick when the value is zero or negative, so such values disable the
        // auto close, and takeUntil cancels it if the activity is destroyed first.
        Observable
                .timer(cpvOptions.getDurationTimeToClose() * 1000, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .takeUntil(onDestroyed)
                .filter(aLong -> cpvOptions.getDurationTimeToClose() > 0f)
                .doOnNext(aLong -> Logger.d(TAG, "close activity after duration time"))
                .subscribe(aLong -> finish());

        cpVideoPlayer = new CPVideoPlayer(videoView, this);

        String videoPath = videoOptions.getVideoPath();
        videoPath = videoPath.replace("file:///android_res", "android.resource://" + getPackageName());
        cpVideoPlayer.setVideo(videoPath);


        // Seeds mute before playback so the prepared handler has a value to apply as soon as the
        // player is ready.
        mute.onNext(!videoOptions.isVolumeOn());
        cpVideoPlayer.start();

        // Seconds to milliseconds; both are capped again in setDurationLimit after the video
        // starts showing.
        crossDuration = timerOptions.getDurationTime() * 1000;
        presenterDuration = firstStaticViewOptions.getDurationTime() * 1000;


        // When the player reports the video closed, the pause-and-resume restart chain is disposed
        // so it no longer pushes new start values.
        cpVideoPlayer
                .getOnVideoClose()
                .doOnNext(integer -> {
                    if (timerDisposable != null) {
                        timerDisposable.dispose();
                    }
                })
                .doOnNext(integer -> Logger.d(TAG, "close video"))
                .subscribe(integer -> {
                    Logger.d(TAG, "add event close video");

                });

        cpVideoPlayer
                .getOnVideoComplete()
                .doOnNext(integer -> {
                    // Only rewarded ads announce a reward, and only when the video plays to
                    // completion.
                    if (cpvAdOptions.getAdKind().equals("rewarded")) {
                        Rx.publish("item_rewarded",
                                TAG,
                                "banner_id", cpvAdOptions.getBannerId(),
                                "type", "fs_video",
                                "ad_kind", cpvAdOptions.getAdKind());
                    }
                })
                .doOnNext(integer -> isPromoVideoPlayed = true)
                .doOnNext(integer -> Logger.d(TAG, "complete video"))
                .subscribe(integer -> {
                    Logger.d(TAG, "add event complete video");
                });

        // Touches on the download button and clicks on the icon, video, panel and root all open
        // the store URL; throttleFirst lets through only the first event in each two-second
        // window, so a burst of taps starts one store activity and sends one click event. An
        // error, such as no app handling the URL, goes to ecoErrorSend and ends the chain, after
        // which these views no longer open the store.
        RxUtils.viewTouchAsObservable(downloadButton)
                .takeUntil(onDestroyed)
                .mergeWith(RxUtils.viewClickAsObservable(findViewById(R.id.icon)))
                .mergeWith(RxUtils.viewClickAsObservable(videoView))
                .mergeWith(RxUtils.viewClickAsObservable(interstitial))
                .mergeWith(RxUtils.viewClickAsObservable(findViewById(R.id.activity_player)))
                .throttleFirst(2, TimeUnit.SECONDS)
                .doOnNext(motionEvent -> {
                    Logger.d(TAG, "touch " + Thread.currentThread());
                })
                .map(motionEvent -> new Intent(Intent.ACTION_VIEW, Uri.parse(touchOptions.getMarketUrl())))
                .doOnNext(this::startActivity)
                .doOnNext(intent -> {
                    Rx.publish("item_clicked",
                            cpvOptions.getSdkName(),
                            "banner_id", cpvAdOptions.getBannerId(),
                            "type", cpvAdOptions.getAdType(),
                            "ad_kind", cpvAdOptions.getAdKind(),
                            "analytic_data", analyticData);


                })
                .subscribe(motionEvent -> {
                    Logger.d(TAG, "app close after open url ");

                }, throwable -> CPVManager.ecoErrorSend(TAG, throwable));


        // Flips the mute subject; getValue has a value here because onCreate seeded mute before
        // this subscription.
        RxUtils.viewClickAsObservable(soundButton)
                .takeUntil(onDestroyed)
                .subscribe(event -> mute.onNext(!mute.getValue()));

        // Waits until the player is prepared, then follows every mute value, the current one first
        // since mute is a BehaviorSubject, and sets player volume and button icon on the main
        // thread.
        cpVideoPlayer
                .getOnVideoPrepared()
                .takeUntil(onDestroyed)
                .flatMap(player -> mute)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(mute -> {
                    if (mute) {
                        // cpVideoPlayer is cleared in the destroy chain, so a late mute value must
                        // not touch it.
                        if (cpVideoPlayer != null) {
                            cpVideoPlayer.setVolumeIsOff();
                        }
                        soundButton.setImageBitmap(volumeOptions.getVolumeOffImage());
                    } else {
                        if (cpVideoPlayer != null) {
                            cpVideoPlayer.setVolumeIsOn();
                        }
                        soundButton.setImageBitmap(volumeOptions.getVolumeOnImage());
                    }
                })
                .subscribe();


        // item_shown is sent once, on the first resume, not on later resumes.
        onResumed
                .take(1)
                .doOnNext(lifecycleActivity -> Rx.publish("item_shown",
                        cpvOptions.getSdkName(),
                        "banner_id", cpvAdOptions.getBannerId(),
                        "type", cpvAdOptions.getAdType(),
                        "ad_kind", cpvAdOptions.getAdKind(),
                        "analytic_data", analyticData))
                .subscribe();


        // Zipping with the single onStarted emission sends item_closed only for an activity that
        // reached onStart, paired with its destroy; the filter skips it when the options are
        // already cleared. Afterwards the static options and the player are dropped.
        onDestroyed
                .zipWith(onStarted.take(1), (lifecycleActivity, activity) -> lifecycleActivity)
                .filter(activity -> cpvOptions != null)
                .doOnNext(lifecycleActivity -> {
                    Rx.publish("item_closed",
                            cpvOptions.getSdkName(),
                            "banner_id", cpvAdOptions.getBannerId(),
                            "item_completed", isPromoVideoPlayed,
                            "type", cpvAdOptions.getAdType(),
                            "ad_kind", cpvAdOptions.getAdKind(),
                            "analytic_data", analyticData);
                })
                .doOnNext(cpvActivityState -> cpvOptions = null)
                .doOnNext(cpvActivityState -> cpVideoPlayer = null)
                .subscribe(activity -> Logger.d(TAG, "video activity destroyed"));
        // On the first frame shown, reads the duration, caps the cross and presenter delays, and
        // only then starts the countdown with the capped crossDuration, so setDurationLimit must
        // stay ahead of startVideoTimer in this chain.
        cpVideoPlayer
                .getOnVideoShown()
                .take(1)
                .doOnNext(integer -> Logger.d(TAG, "shown video"))
                .map(integer -> cpVideoPlayer.getDuration())
                .doOnNext(integer -> Logger.d(TAG, "video duration:" + String.valueOf(integer)))
                .doOnNext(this::setDurationLimit)
                .doOnNext(integer -> startVideoTimer(integer, crossDuration))
                .subscribe();

        // Each value on startTimer restarts the ticking: onTimerStart resets visibility on the
        // main thread, then switchMap drops the previous interval and counts elapsed milliseconds
        // from zero on the computation scheduler until the next pause. The filter and take(1) end
        // this whole subscription once elapsed time reaches the start value, so after that later
        // start values no longer tick.
        startTimer
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(startTimerValue -> onTimerStart(timerOptions.isActive(), progressOptions.isActive()))
                .observeOn(Schedulers.computation())
                .switchMap(startTimerValue ->
                        Observable
                                .interval(PERIOD, TimeUnit.MILLISECONDS)
                                .takeUntil(onPaused)
                                .map(i -> {
                                    // The nth tick, counting from 0, reports n * PERIOD ms, so the
                                    // first tick, 30 ms in, reports 0.
                                    return i * PERIOD;
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnNext(currentProgress -> timerInterval.onNext(currentProgress))
                                .filter(currentProgress -> currentProgress >= startTimerValue)
                )
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    Logger.v(TAG, "Timer complete");
                });


        // Pairs each elapsed tick with the latest start value, while startTimerValue keeps the
        // first one, the full video length. Their difference is the time played before the last
        // restart, and the update methods add the elapsed ticks to it: a 15000 ms video restarted
        // at 9000 has played 6000, so a tick of 3000 means 9000 ms played.
        startTimer
                .take(1)
                .switchMap(startTimerValue -> timerInterval
                        .observeOn(AndroidSchedulers.mainThread())
                        .withLatestFrom(startTimer, Pair::create)
                        .doOnNext(progress -> updateVideoProgress(startTimerValue, progress.first, progress.second))
                        .doOnNext(progress -> updateTimerProgress(startTimerValue, progress.first, progress.second))
                        .doOnNext(progress -> updateTimerView(startTimerValue, crossDuration, progress.first, progress.second))
                        .doOnNext(progress -> updateCross(progress.first, progress.second))
                        .doOnNext(progress -> updatePresenter(progress.first, progress.second)))
                .subscribe();

        // The first cross event hides the countdown and shows the cross if active; take(1) ignores
        // the repeats that updateEvent emits on every later tick.
        crossEvent.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(aBoolean -> onTimerFinish(crossOptions.isActive()))
                .subscribe(aBoolean -> Logger.d(TAG, "crossEvent"));


        // The first presenter event switches the panel to the second static view, once.
        presenterEvent.take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(aBoolean -> changePresenter())
                .subscribe(aBoolean -> Logger.d(TAG, "presenterEvent"));

    }

    /**
     * Builds the analytics map sent with the shown, clicked and closed events.
     */
    private Map<String, String> getAnalyticData() {
        Map<String, String> analyticData = new HashMap<>();
        // promo_id is the last path segment with everything from its first dot removed, e.g.
        // .../raw/promo_a.mp4 gives promo_a and clip.v2.mp4 gives clip; split drops trailing empty
        // strings, so a trailing slash still yields the last named segment.
        analyticData.put("promo_id", videoOptions.getVideoPath().split("/")[videoOptions.getVideoPath().split("/").length - 1].replaceAll("\\..+", ""));
        analyticData.put("ad_type", cpvAdOptions.getAdType());
        analyticData.put("ad_net", cpvOptions.getSdkName());
        analyticData.put("smartads_behaviour", cpvOptions.getCpvAdOptions().getBehaviorVersion());
        return analyticData;
    }

    private void updatePresenter(Long currentProgress, Integer startTimerProgress) {
        updateEvent(currentProgress, startTimerProgress, presenterDuration, presenterEvent);
    }

    /**
     * Both delegate to updateEvent with their own delay and subject.
     */
    private void updateCross(Long currentProgress, Integer startTimerProgress) {
        updateEvent(currentProgress, startTimerProgress, crossDuration, crossEvent);
    }

    /**
     * Fires the event once total played time reaches eventTime. videoDuration minus the latest
     * start value is the time played before the last restart, so the threshold on elapsed ticks
     * shrinks by that much: with crossDuration 5000, a 15000 ms video and no restart it is 5000;
     * after a restart at 9000 it is 5000 - 6000 = -1000, so the next tick fires. It emits again on
     * every later tick, and subscribers keep the first.
     */
    private void updateEvent(Long currentProgress, Integer startTimerValue, int eventTime, PublishSubject<Boolean> event) {
        int periodEventNotEarlier = eventTime - (videoDuration - startTimerValue);
        if (currentProgress >= periodEventNotEarlier) {
            event.onNext(true);
        }
    }

    /**
     * Video length in ms, set by setDurationLimit before the countdown starts and read by
     * updateEvent.
     */
    private int videoDuration;

    /**
     * Takes the duration reported by the player. For a skippable ad a 5000 ms cross delay on a
     * 15000 ms video stays 5000; otherwise both delays become 15000, so the cross and the second
     * panel appear only when played time reaches the end.
     */
    private void setDurationLimit(Integer integer) {
        // Skippable ads cap the durations at the video length, others use the full video length
        videoDuration = integer;
        if (cpvAdOptions.isSkippable()) {
            this.presenterDuration = presenterDuration < integer ? presenterDuration : integer;
            this.crossDuration = crossDuration < integer ? crossDuration : integer;
        } else {
            this.presenterDuration = integer;
            this.crossDuration = integer;
        }
    }

    /**
     * addRule with subject 0 removes the rule; dropping these sibling alignments from the layout
     * file keeps them from conflicting with the position rules added afterwards.
     */
    private void clearLayoutParams(RelativeLayout.LayoutParams layoutParams) {
        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
        layoutParams.addRule(RelativeLayout.ALIGN_TOP, 0);
    }

    /**
     * Looks up each view once; the stars are stored in star1 to star5 order, which setRating
     * indexes 0 to 4.
     */
    private void bindViews() {
        background = findViewById(R.id.activity_player);
        crossButton = findViewById(R.id.close);
        videoView = findViewById(R.id.video_view);
        soundButton = findViewById(R.id.sound_button);
        timerView = findViewById(R.id.progress_timer);
        progressBar = findViewById(R.id.progress);

        interstitial = findViewById(R.id.interstitial);
        icon = interstitial.findViewById(R.id.icon);
        votes = interstitial.findViewById(R.id.votes);
        gameTitle = interstitial.findViewById(R.id.game_title);
        downloadButton = interstitial.findViewById(R.id.download_button);

        starsContainer = interstitial.findViewById(R.id.stars_container);

        stars = new ImageView[5];
        stars[0] = starsContainer.findViewById(R.id.star1);
        stars[1] = starsContainer.findViewById(R.id.star2);
        stars[2] = starsContainer.findViewById(R.id.star3);
        stars[3] = starsContainer.findViewById(R.id.star4);
        stars[4] = starsContainer.findViewById(R.id.star5);

    }

    /**
     * Runs once from the presenter event; repaints the panel with the second static view options,
     * and its visibility now follows that option's isActive flag, so the panel can appear here
     * even when the first one was hidden.
     */
    public void changePresenter() {
        interstitial.setBackgroundColor(secondStaticViewOptions.getBackgroundColor());
        interstitial.setVisibility(secondStaticViewOptions.isActive() ? View.VISIBLE : View.GONE);
        GradientDrawable downloadBackShape = (GradientDrawable) downloadButton.getBackground();
        downloadBackShape.setColor(secondStaticViewOptions.getBackgroundColorOfGetAppBtn());
        downloadButton.setTextColor(secondStaticViewOptions.getTextColorOfGetAppBtn());
        downloadButton.setText(secondStaticViewOptions.getTextOfGetAppBtn());


        icon.setImageBitmap(secondStaticViewOptions.getIcon());
        gameTitle.setTextColor(secondStaticViewOptions.getTextColorOfTitle());
        gameTitle.setText(secondStaticViewOptions.getTextOfTitle());

        // Votes are filled in and made visible only for a nonzero count; a count of 120 is shown
        // as (120).
        if (secondStaticViewOptions.getCountOfRating() != 0) {
            votes.setText(String.valueOf(secondStaticViewOptions.getCountOfRating()));
            votes.setVisibility(View.VISIBLE);
            votes.setText(String.format("(%d)", secondStaticViewOptions.getCountOfRating()));
            votes.setTextColor(secondStaticViewOptions.getTextColorOfCountOfRating());
        }
        // Plays the ping animation on the download button once the second panel is in place.
        Animation rubberBandAnimation = AnimationUtils.loadAnimation(this, R.anim.ping);

        downloadButton.startAnimation(rubberBandAnimation);

        starsContainer.setVisibility(View.VISIBLE);
        setRating();
    }

    private void setRating() {
        double countOfRatingStars = secondStaticViewOptions.getCountOfRatingStars();
        // full is the index of the last full star, the whole part minus one. With 3.5 stars
        // indexes 0 to 2 are full, 3 is half because 3.5 > 3, and 4 is empty; with 4.0 indexes 0
        // to 3 are full and 4 is empty; with 0, full is -1 and all five are empty. Any fraction,
        // e.g. 3.1, gives a half star.
        int full = (int) (countOfRatingStars / 1.0) - 1;
        for (int i = 0; i < 5; i++) {
            if (i <= full) {
                stars[i].setImageBitmap(secondStaticViewOptions.getImageOfFullStar());
            } else {
                if (countOfRatingStars > i) {
                    stars[i].setImageBitmap(secondStaticViewOptions.getImageOfHalfStar());
                } else if (countOfRatingStars < i + 1) {
                    stars[i].setImageBitmap(secondStaticViewOptions.getImageOfEmptyStar());
                }
            }
        }
    }

    /**
     * Moves the cross or the timer to another corner when it shares its position with the volume button.
     *
     * @param crossOptions  - data for displaying cross
     * @param volumeOptions - data for displaying volume
     * @param timerOptions  - data for displaying timer
     */
    private void solveConflictPosition(CPVCrossOptions crossOptions, CPVVolumeOptions volumeOptions, CPVTimerOptions timerOptions) {
        // Nothing moves when the volume button is hidden, and the nested checks return when the
        // volume shares its corner with neither the cross nor the timer.
        if (!volumeOptions.isActive()) return;
        Position cross = crossOptions.getPosition();
        Position volume = volumeOptions.getPosition();
        Position timer = timerOptions.getPosition();
        if (!volume.equals(cross))
            if (!volume.equals(timer)) return;
        // With random placement the cross itself moves; otherwise the volume moves. A moved volume
        // avoids both the cross's and the timer's corners, so the timer check below then finds no
        // conflict.
        if (volume.equals(cross) && crossOptions.isActive()) {
            if (crossOptions.isRandomPosition())
                generateNewPosition(cross, volume, timer);
            else
                generateNewPosition(volume, cross, timer);
        }
        // Same choice for the timer; the cross's corner, possibly just changed above, is excluded.
        if (volume.equals(timer) && timerOptions.isActive()) {
            if (timerOptions.isRandomPosition())
                generateNewPosition(timer, volume, cross);
            else
                generateNewPosition(volume, timer, cross);
        }

    }

    /**
     * Picks a random free corner and writes it into newPosition, mutating the Position object that
     * the layout rules in onCreate read later.
     */
    private void generateNewPosition(Position newPosition, Position oldPosition, Position nonReplaceablePosition) {
        Map<String, Pair<Integer, Integer>> resPosition = new HashMap<>();
        resPosition.put("1112", Pair.create(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM));
        resPosition.put("1110", Pair.create(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP));
        resPosition.put("912", Pair.create(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM));
        resPosition.put("910", Pair.create(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP));
        // The removal keys use the same horizontal-then-vertical concatenation as the map keys, so
        // the corners of the element being displaced and of the fixed element are dropped; if both
        // are the same corner three remain, and a position outside the four corners removes
        // nothing.
        resPosition.remove(oldPosition.getHorizontalPosition() + "" + oldPosition.getVerticalPosition() + "");
        resPosition.remove(nonReplaceablePosition.getHorizontalPosition() + "" + nonReplaceablePosition.getVerticalPosition() + "");
        // At most two entries are removed, so at least two remain and nextInt never receives zero.
        Pair<Integer, Integer> pos = new ArrayList<>(resPosition.values()).get(new Random().nextInt(resPosition.size()));
        newPosition.setHorizontalPosition(pos.first);
        newPosition.setVerticalPosition(pos.second);
    }


    /**
     * Starts the countdown from the full video length durTime and scales the bars: the progress
     * bar spans the whole video, the timer ring spans crossTime.
     */
    public void startVideoTimer(int durTime, int crossTime) {

        startTimer.onNext(durTime);
        progressBar.setMax(durTime);
        timerView.setMax(crossTime);
    }

    /**
     * Runs on every start and restart, hiding the cross again.
     */
    private void onTimerStart(boolean isTimerActive, boolean isProgressActive) {
        progressBar.setVisibility(isProgressActive ? View.VISIBLE : View.GONE);
        timerView.setVisibility(isTimerActive ? View.VISIBLE : View.GONE);
        crossButton.setVisibility(View.GONE);
    }

    private void onTimerFinish(boolean showCross) {
        // Disposing the restart chain means that after the cross event a pause and resume no
        // longer restart the ticking.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        timerView.setVisibility(View.GONE);
        crossButton.setVisibility(showCross ? View.VISIBLE : View.GONE);
        // The cross mutes the player before closing; an inactive cross gets a listener that does
        // nothing.
        crossButton.setOnClickListener(showCross ? (view) -> {
            cpVideoPlayer.setVolumeIsOff();
            finish();
        } : (view) -> {
        });
    }

    private void updateTimerView(int startTimerValue, int crossTime, Long currentProgress, Integer startTimerProgress) {
        if (currentProgress % 10 == 0) {
            // leftFromStart is time played before the last restart; with crossTime 5000, 1000
            // played before and 2230 elapsed, 1770 ms remain, shown as 2.
            int leftFromStart = (startTimerValue - startTimerProgress);
            int leftTime = millisecondsToSeconds(crossTime - leftFromStart - currentProgress);
            timerView.setText(leftTime + "");
        }
    }

    /**
     * Stops moving the ring once onTimerFinish hides the timer.
     */
    private void updateTimerProgress(Integer startTimerValue, Long currentProgress, Integer startTimerProgress) {
        if (timerView.getVisibility() == View.VISIBLE) {
            // timerView max is crossTime, so the ring fills as played time approaches the cross
            // delay.
            int leftFromStart = startTimerValue - startTimerProgress;
            timerView.setProgress(leftFromStart + currentProgress.intValue());
        }
    }

    private void updateVideoProgress(Integer startTimerValue, Long currentProgress, Integer startTimerProgress) {
        // Played time is the offset before the last restart plus the elapsed ticks, against a bar
        // max of the video length.
        int leftFromStart = startTimerValue - startTimerProgress;
        progressBar.setProgress(leftFromStart + currentProgress.intValue());
    }

    private int millisecondsToSeconds(long milliseconds) {
        // Rounds up to whole seconds, but anything at or below 1000 ms, including negative values
        // once the cross time has passed, shows 1: 1770 gives 2, 1001 gives 2, 1000 gives 1.
        return milliseconds > 1000 ? (int) Math.floor((milliseconds + 999) / 1000) : 1;
    }
}
