/*
 * Wraps a VideoView and republishes its playback events as Rx subjects that the video screen
 * subscribes to. The constructor wires the view's completion, prepared and error listeners into
 * subjects. From these it derives a shown event carrying the duration, a completed event carrying
 * the end position, a position timer that ticks during playback, and a close event on destroy.
 * Activity pause and resume save and restore the position until playback ends; after that, resume
 * replays the last second. On destroy the view and player references are dropped, so setVideo and
 * start must be called before then.
 */
package com.obrinex.crosspromovideo;

import android.media.MediaPlayer;
import android.widget.VideoView;

import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.sadmanager.base.RxActivity;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.AsyncSubject;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

public class CPVideoPlayer {


    private static final String TAG = "eco-cpv-player";
    private final long UPDATE_COUNTER_TIME = 250;
    private VideoView videoView;
    private RxActivity rxActivity;
    /**
     * An AsyncSubject emits only its last value, and only once it is completed, so subscribers see
     * a single event when the video ends. The completion listener completes it right after its
     * onNext.
     */
    private AsyncSubject<MediaPlayer> onVideoCompleted = AsyncSubject.create();
    private PublishSubject<MediaPlayer> onVideoPrepared = PublishSubject.create();
    private AsyncSubject<MediaPlayer> onVideoError = AsyncSubject.create();
    private PublishSubject<MediaPlayer> onVideoPlayed = PublishSubject.create();
    private PublishSubject<Integer> onVideoShown = PublishSubject.create();
    private PublishSubject<Integer> onVideoComplete = PublishSubject.create();
    private PublishSubject<Integer> onVideoClose = PublishSubject.create();
    /**
     * Starts at 0, so a subscriber that reads the timer before playback gets a position at once.
     */
    private BehaviorSubject<Integer> timerVideo = BehaviorSubject.createDefault(0);
    private int seekPosition;
    private int duration;
    private MediaPlayer mediaPlayer;


    CPVideoPlayer(VideoView videoView, RxActivity rxActivity) {
        this.videoView = videoView;
        this.rxActivity = rxActivity;
        mediaPlayer = new MediaPlayer();
        onVideoCompleted.onNext(mediaPlayer);
        onVideoPrepared.onNext(mediaPlayer);
        onVideoError.onNext(mediaPlayer);

        videoView.setOnCompletionListener((MediaPlayer mp) -> {
            onVideoCompleted.onNext(mp);
            onVideoCompleted.onComplete();
        });
        videoView.setOnPreparedListener((MediaPlayer mp) -> {
            onVideoPrepared.onNext(mp);
        });
        // Returning true tells VideoView the error is handled, so it skips its own error dialog.
        videoView.setOnErrorListener((mp, what, extra) -> {
            onVideoError.onNext(mp);
            onVideoError.onComplete();
            return true;
        });

        // Only a video played to its end reports its final position as a completed view.
        onVideoCompleted
                .takeUntil(rxActivity.onDestroyed)
                .subscribe((MediaPlayer mp) -> onVideoComplete.onNext(mp.getCurrentPosition()));

        // Completion and error both end onVideoPlayed, which stops the pause and resume seeking
        // below.
        onVideoCompleted.mergeWith(onVideoError)
                .takeUntil(rxActivity.onDestroyed)
                .doOnNext((MediaPlayer mp) -> onVideoPlayed.onNext(mp))
                .doOnNext((MediaPlayer mp) -> onVideoPlayed.onComplete())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();


        // On each prepare the view's real player replaces the placeholder created above. The
        // duration is recorded and emitted as the shown event, and the position is then polled
        // every 250 ms, four times a second, until the video completes or the activity pauses.
        // concatMap keeps one poll running at a time. Errors are logged and end the chain quietly.
        onVideoPrepared
                .takeUntil(rxActivity.onDestroyed)
                .doOnNext(mp -> this.mediaPlayer = mp)
                .doOnNext((MediaPlayer mp) -> duration = mp.getDuration())
                .doOnNext((MediaPlayer mp) -> onVideoShown.onNext(mp.getDuration()))
                .concatMap((mp) -> Observable.interval(UPDATE_COUNTER_TIME, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                        .takeUntil(onVideoCompleted)
                        .map(l -> mp.getCurrentPosition())
                        .takeUntil(rxActivity.onPaused))
                .doOnError((e) -> Logger.e(TAG, e)).onErrorResumeNext(Observable.empty())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((integer) -> {
                    timerVideo.onNext(integer);
                });


        // Static lifecycle stream. It restores the saved position on each resume until playback
        // has ended or failed; after that the replay below takes over.
        ActivityCallback.onResumed
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(r -> {
                    seekOnResume(videoView);
                });

        // Once playback has ended, resuming jumps back to one second before the end
        rxActivity.onResumed
                .withLatestFrom(onVideoPlayed,(r, mp) -> mp)
                .subscribe(mp -> {
                    // withLatestFrom fires only after onVideoPlayed has emitted once, so resumes
                    // during playback are ignored here. For a 15000 ms video this seeks to 14000.
                    videoView.seekTo(duration - 1000);
                    videoView.start();
                });

        ActivityCallback.onPaused
                .takeUntil(onVideoPlayed.mergeWith(onVideoError))
                .subscribe(p -> {
                    seekOnPause(videoView);
                });

        // Completes the subjects so their subscribers finish, emits a single 0 on onVideoClose as
        // the close signal, and drops the view and the player. Any later call that touches
        // videoView or mediaPlayer throws NullPointerException.
        rxActivity.onDestroyed
                .subscribe((o) -> {
                    this.videoView = null;
                    onVideoPlayed.onComplete();
                    onVideoPrepared.onComplete();
                    onVideoCompleted.onComplete();
                    onVideoClose.onNext(0);
                    onVideoClose.onComplete();
                    onVideoError.onComplete();
                    mediaPlayer = null;
                });
    }

    public PublishSubject<MediaPlayer> getOnVideoPlayed() {
        return onVideoPlayed;
    }

    public PublishSubject<Integer> getOnVideoShown() {
        return onVideoShown;
    }

    public PublishSubject<Integer> getOnVideoComplete() {
        return onVideoComplete;
    }

    public PublishSubject<Integer> getOnVideoClose() {
        return onVideoClose;
    }

    public BehaviorSubject<Integer> getTimerVideo() {
        return timerVideo;
    }

    public PublishSubject<MediaPlayer> getOnVideoPrepared() {
        return onVideoPrepared;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    private void seekOnPause(VideoView videoView) {
        // Position in milliseconds, restored by seekOnResume and exposed by getSeekPosition.
        seekPosition = videoView.getCurrentPosition();
        videoView.pause();
    }

    private void seekOnResume(VideoView videoView) {
        // The timer is set first, so the display jumps to the restored position, for example 4200
        // ms, before playback restarts there.
        timerVideo.onNext(seekPosition);
        videoView.seekTo(seekPosition);
        videoView.start();
    }

    void setVideo(String videoPath) {
        videoView.setVideoPath(videoPath);
    }

    void start() {
        videoView.start();
    }

    void setVolumeIsOn() {
        // Acts on the player from the last prepare. Before that it is the standalone placeholder,
        // so the view's audio is unaffected. An IllegalStateException from a player in the wrong
        // state is printed and ignored.
        try {
            mediaPlayer.setVolume(1, 1);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    void setVolumeIsOff() {
        try {
            mediaPlayer.setVolume(0, 0);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    int getDuration() {
        // Milliseconds, 0 until the first prepare.
        return duration;
    }
}
