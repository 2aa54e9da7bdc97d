/*
 * Plays the cross-promo video screen three times in one app run: a rewarded video to its end, a
 * rewarded video that fails, and an interstitial for level_failed. videoIsLoaded launches the app
 * and waits until a rewarded video is ready. open publishes the game's event, builds the started
 * VideoActivity from its recorded intent, checks that it plays microscope_portrait.mp4 and reports
 * the player prepared. The rewarded observer counts rewards across all three runs.
 */
package com.obrinex.crosspromovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.obrinex.rxbase.Rx;
import com.obrinex.unitysadmanager.UnitySadManager;
import com.quatadex.bacteriaar.AppRun;

import java.util.Map;

import io.reactivex.observers.TestObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

    private StandInBackend backend;
    /**
     * As a field initializer it subscribes before videoIsLoaded launches the app, so no reward in
     * this test instance is missed.
     */
    private final TestObserver<Map<String, Object>> rewarded = Rx.subscribe("item_rewarded").test();

    @Before
    public void videoIsLoaded() throws Exception {
        backend = new StandInBackend(AppRun.acsDomain("main_acs_domain"), StandInBackend.DATA);
        AppRun.launch();
        AppRun.idleUntil(UnitySadManager::isRewardedVideoReadyToShow);
    }

    @After
    public void stopBackend() {
        backend.close();
    }

    /** The game raises the event; the video screen opens and its video gets ready. */
    private ActivityController<VideoActivity> open(String event) {
        Rx.publish("analytic_inner_log_event", "Game", "event_name", event);
        AppRun.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        VideoView player = video.get().findViewById(R.id.video_view);
        assertTrue(shadowOf(player).getVideoPath(), shadowOf(player).getVideoPath().endsWith("/microscope_portrait.mp4"));
        // The listener is handed a MediaPlayer whose getDuration returns 2000, so any code that
        // asks the prepared player for its duration gets 2000 ms.
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getDuration() {
                return 2000;
            }
        });
        return video;
    }

    private static Bitmap starImage(ActivityController<VideoActivity> video, int id) {
        // The star's ImageView must hold a BitmapDrawable, or the cast fails.
        return ((BitmapDrawable) ((ImageView) video.get().findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * One run of the app (the SDK loads its content once a process, into this run's cache): a
     * rewarded video played to its end, a rewarded video that fails to play, then an interstitial.
     */
    @Test
    public void videosOpenAndCloseWithTheCallbacksOfTheirKind() {
        AppRun.awaitUnityMessage("rewardedVideoIsReady");
        ActivityController<VideoActivity> video = open("watch_video");
        AppRun.awaitUnityMessage("rewardedVideoWillAppear");
        // The stars panel becomes visible after the screen opens, so it is awaited before the
        // screenshot.
        AppRun.idleUntil(() -> video.get().findViewById(R.id.stars_container).getVisibility() == View.VISIBLE);
        AppRun.screenshot(video.get(), "video_panels");
        // 4.5 stars: the fifth is a half star, drawn apart from the full ones.
        assertFalse(starImage(video, R.id.star1).sameAs(starImage(video, R.id.star5)));
        assertEquals(View.VISIBLE, video.get().findViewById(R.id.interstitial).getVisibility());
        VideoView player = video.get().findViewById(R.id.video_view);
        // Completion is signalled by hand on the player's listener, and exactly one reward must
        // follow.
        shadowOf(player).getOnCompletionListener().onCompletion(new MediaPlayer());
        AppRun.idleUntil(() -> rewarded.valueCount() == 1);
        video.pause().stop().destroy();
        AppRun.awaitUnityMessage("rewardedVideoDidDisappear {\"completedView\":true}");

        // A playback error is no completed view: no reward.
        AppRun.unityMessages.clear();
        // Messages were just cleared, so the disappear message awaited below belongs to this
        // failing run.
        ActivityController<VideoActivity> failing = open("watch_video");
        VideoView failingPlayer = failing.get().findViewById(R.id.video_view);
        // A generic MEDIA_ERROR_UNKNOWN with extra 0 ends playback without a completed view, so
        // the reward count stays at 1 from the first run.
        shadowOf(failingPlayer).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        failing.pause().stop().destroy();
        AppRun.awaitUnityMessage("rewardedVideoDidDisappear {\"completedView\":false}");
        assertEquals(1, rewarded.valueCount());

        // level_failed opens the same VideoActivity with the same video file, but as fs_video
        // content with fullscreen appear and disappear messages.
        ActivityController<VideoActivity> interstitial = open("level_failed");
        AppRun.awaitUnityMessage("fullscreenContentWillAppear {\"contentType\":\"fs_video\"}");
        interstitial.pause().stop().destroy();
        AppRun.awaitUnityMessage("fullscreenContentDidDisappear {\"contentType\":\"fs_video\"}");
    }
}
