/*
 * Checks how Flow moves through its steps while a TestScheduler stands in for RxJava's computation
 * scheduler, so delay timers fire only when a test calls pass. Each test builds a Flow from a JSON
 * config of delay steps and an ad step. It records the ids that currentFlow emits, starts the
 * flow, moves virtual time and asserts the recorded id sequence. The scheduler hook is set before
 * each test and reset after it, so other test classes keep RxJava's normal schedulers.
 */
package com.obrinex.sadmanager.smartadsbehavior.flow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.DictionaryUtils;
import com.quatadex.bacteriaar.AppRun;
import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    /**
     * Shared virtual clock that only moves on advanceTimeBy, so timers on the computation
     * scheduler fire exactly at the seconds a test asserts.
     */
    private final TestScheduler time = new TestScheduler();

    @Before
    public void controlTime() {
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> time);
    }

    @After
    public void releaseTime() {
        RxJavaPlugins.reset();
    }

    /**
     * org.json accepts the tests' unquoted keys and single-quoted strings. DictionaryUtils turns
     * the result into the nested maps and lists that Flow's constructor takes.
     */
    private static Map<String, Object> config(String json) throws Exception {
        return DictionaryUtils.toMap(new JSONObject(json));
    }

    /**
     * Builds a step whose only item is a delay with a min and max interval. For example, delay(1,
     * "wait", "item", 10, 30) gives step index 1, id "wait", waiting 10 to 30 seconds.
     */
    private static String delay(int index, String id, String flowType, int min, int max) {
        return "{index:" + index + ",id:'" + id + "',flow_type:'" + flowType + "',content:{items:[{type:'delay',time_interval:{min:"
                + min + ",max:" + max + "}}]}}";
    }

    /**
     * Step at index 2 holding one internal_offer item with an empty id.
     */
    private static final String ADS = "{index:2,id:'ads',flow_type:'item',content:{items:[{id:'',type:'internal_offer'}]}}";

    /**
     * Moves the clock, drains the main looper, then triggers the scheduler again, so work the
     * looper posts back at the new time also runs in this call. pass(0) flushes pending work
     * without moving time.
     */
    private void pass(long seconds) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        time.triggerActions();
    }

    @Test
    public void delaysLeadToTheAdStepAndSkipItAtTheirMaximum() throws Exception {
        Flow flow = new Flow(config("{items:[" + delay(0, "intro", "fixed_item", 5, 60) + ","
                + delay(1, "wait", "item", 10, 30) + "," + ADS + "]}"));
        // assertValues compares the whole list emitted so far, so each check also shows no extra
        // step was emitted.
        TestObserver<String> steps = flow.currentFlow().map(FlowItem::getId).test();
        // Subscribed before startFlow to record the skip_flow events that the run publishes.
        TestObserver<Map<String, Object>> skips = Rx.subscribe("skip_flow").test();
        flow.startFlow();

        // At 5 s, the intro's minimum, the flow moves on to wait.
        pass(5);
        steps.assertValues("intro", "wait");
        // At 15 s, 10 s after wait began (its minimum), the ad step follows.
        pass(10);
        steps.assertValues("intro", "wait", "ads");
        // 20 more seconds reach 35 s, which is 30 s after wait began and equals wait's maximum.
        pass(20);
        // At the maximum the ad step is skipped; the used fixed item is gone, so the flow wraps to "wait".
        steps.assertValues("intro", "wait", "ads", "wait");
        // Polled with idleUntil because the event may only arrive after main-looper work runs; its
        // "map" entry holds the skipped step's config.
        AppRun.idleUntil(() -> skips.valueCount() == 1);
        assertEquals("ads", ((Map<?, ?>) skips.values().get(0).get("map")).get("id"));
    }

    /**
     * TRIM_MEMORY_UI_HIDDEN marks the UI as hidden and pause/resume brings the activity back. Each
     * pass(0) flushes the looper and due timers without moving virtual time.
     */
    private void backgroundAndBack(ActivityController<UnityPlayerActivity> game) {
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        pass(0);
        game.pause().resume();
        pass(0);
    }

    @Test
    public void delayResumesAfterTheBackgroundOnlyWhileItsTimersRun() throws Exception {
        // Launches the game activity, which backgroundAndBack needs in order to pause and resume
        // it.
        ActivityController<UnityPlayerActivity> game = AppRun.launch();
        // With no intro step, the flow starts at wait.
        Flow flow = new Flow(config("{items:[" + delay(1, "wait", "item", 10, 0) + "," + ADS + "]}"));
        TestObserver<String> steps = flow.currentFlow().map(FlowItem::getId).test();
        flow.startFlow();
        // 4 of wait's 10 minimum seconds pass before the background.
        pass(4);
        // Stopped by the background, the delay starts again on return (the time away is counted
        // by the wall clock, which hardly moves here).
        backgroundAndBack(game);
        // Ten seconds after the return, the ad step has been reached.
        pass(10);
        steps.assertValues("wait", "ads");

        // The delay has ended: coming back again does not move the flow past the ad step.
        backgroundAndBack(game);
        // 20 more seconds and a second return add no step after ads.
        pass(20);
        steps.assertValues("wait", "ads");
    }

    @Test
    public void shownContentHoldsTheFlowUntilItIsClosed() throws Exception {
        // Wait takes 10 to 30 s, then the ad step follows.
        Flow flow = new Flow(config("{items:[" + delay(1, "wait", "item", 10, 30) + "," + ADS + "]}"));
        TestObserver<String> steps = flow.currentFlow().map(FlowItem::getId).test();
        flow.startFlow();
        pass(10);
        steps.assertValues("wait", "ads");

        // Marks content as shown at the ad step; the next 100 s, far past wait's 30 s maximum,
        // move nothing.
        flow.setNextFlowItem(true);
        pass(100);
        steps.assertValues("wait", "ads");

        // A standard close does not release the hold: the ids stay the same.
        Rx.publish("item_closed", "test", "type", "standard", "ad_kind", "standard");
        pass(0);
        steps.assertValues("wait", "ads");

        // The internal close releases the flow back to wait, and wait's 10 s minimum then brings
        // ads again.
        Rx.publish("item_closed", "test", "type", "internal", "ad_kind", "internal");
        pass(0);
        steps.assertValues("wait", "ads", "wait");
        pass(10);
        steps.assertValues("wait", "ads", "wait", "ads");
    }
}
