/*
 * Checks two properties of the Wrapper event hub. Malformed app JSON passed to init is neither
 * thrown into RxJava's error handler nor stored in keysJson. Events published from four threads at
 * once reach a subscriber one after another, with none lost.
 */
package com.obrinex.rxbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WrapperTest {

    @After
    public void resetErrorHandler() {
        // Clears the global handler so one test's capture does not leak into the next.
        RxJavaPlugins.setErrorHandler(null);
    }

    @Test
    public void appJsonThatDoesNotParseIsLoggedNotThrown() {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        RxJavaPlugins.setErrorHandler(uncaught::add);
        // Kept to assert that the same instance is still there after the bad init.
        Object started = Wrapper.keysJson.getValue();

        Wrapper.init("{not json", Collections.emptySet());
        // Runs the work init posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.emptyList(), uncaught);
        assertSame(started, Wrapper.keysJson.getValue());
    }

    @Test
    public void eventsPublishedFromSeveralThreadsReachSubscribersOneAtATime() throws Exception {
        AtomicInteger inside = new AtomicInteger();
        AtomicBoolean overlapped = new AtomicBoolean();
        AtomicInteger received = new AtomicInteger();
        Disposable listening = Wrapper.events
                .filter(event -> "bus_check".equals(event.get(Rx.ID)))
                .subscribe(event -> {
                    // inside counts callbacks in progress; more than one at a time means two
                    // threads delivered concurrently.
                    if (inside.incrementAndGet() > 1) {
                        overlapped.set(true);
                    }
                    // Spinning widens each callback so that overlapping deliveries would be
                    // caught.
                    for (int i = 0; i < 200; i++) {
                        Thread.onSpinWait();
                    }
                    inside.decrementAndGet();
                    received.incrementAndGet();
                });

        int threads = 4;
        int each = 500;
        // The latch holds every publisher until countDown, so all four start publishing together.
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService publishers = Executors.newFixedThreadPool(threads);
        for (int t = 0; t < threads; t++) {
            publishers.submit(() -> {
                start.await();
                for (int i = 0; i < each; i++) {
                    Rx.publish("bus_check", "WrapperTest", i);
                }
                return null;
            });
        }
        start.countDown();
        publishers.shutdown();
        assertTrue(publishers.awaitTermination(20, TimeUnit.SECONDS));
        listening.dispose();

        assertFalse(overlapped.get());
        // 4 threads times 500 events gives 2000 expected deliveries.
        assertEquals(threads * each, received.get());
    }
}
