/*
 * Tests the executor for download control tasks, which runs submitted Runnables one at a time on a
 * background worker. A task can be submitted with or without an aid and with or without a callback
 * that fires in the background. The helpers write each step's name and each callback's name into
 * one shared log. A callback adds " queued" to its entry if its aid is still reported as in the
 * queue at that moment. One test checks the order of tasks and callbacks; the other holds the
 * worker busy and cancels waiting tasks by Runnable and by aid.
 */
package com.priravan.download.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ControlTaskTest {
    /**
     * The test thread and the executor's worker thread both touch this list, so it is
     * synchronized; JUnit builds a new test instance, and so an empty log, for each test.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private Runnable step(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                log.add(name);
            }
        };
    }

    /**
     * The " queued" suffix would show up in the log if the aid were still listed when the callback
     * runs; no expected log contains it, so each task's aid must leave the queue before its
     * callback fires.
     */
    private AnzhiAsyncCallback done(final String name, final long aid, final CountDownLatch latch) {
        return new AnzhiAsyncCallback() {
            @Override
            public void onDoneInBackground() {
                log.add(name + (AnzhiDownloadControlTaskExecutor.getInstance().isInQueue(aid) ? " queued" : ""));
                latch.countDown();
            }
        };
    }

    @Test
    public void tasksRunOneAtATimeInOrderEachFollowedByItsCallback() throws Exception {
        CountDownLatch latch = new CountDownLatch(3);
        AnzhiDownloadControlTaskExecutor.execute(step("a"), 201, done("a done", 201, latch));
        AnzhiDownloadControlTaskExecutor.execute(step("b"), 202, done("b done", 202, latch));
        // This overload takes no aid, and the callback checks aid 0, which must not be reported as
        // queued either.
        AnzhiDownloadControlTaskExecutor.execute(step("c"), done("c done", 0, latch));
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        // Strict interleaving proves that each callback runs right after its own task and before
        // the next task starts.
        assertEquals(Arrays.asList("a", "a done", "b", "b done", "c", "c done"), log);
    }

    @Test
    public void queuedTasksAreCancelledByRunnableOrAid() throws Exception {
        final CountDownLatch blocker = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        CountDownLatch finished = new CountDownLatch(2);
        // This task blocks the single worker until the blocker latch opens, so every task
        // submitted after it stays in the queue where it can be cancelled.
        AnzhiDownloadControlTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                started.countDown();
                try {
                    blocker.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }, 210, done("blocker done", 210, finished));
        // Waiting for started makes sure the blocker is already running rather than queued, so the
        // cancels below only hit the three tasks behind it.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        Runnable byRunnable = step("by runnable");
        AnzhiDownloadControlTaskExecutor.execute(byRunnable, 211);
        AnzhiDownloadControlTaskExecutor.execute(step("by aid"), 212);
        AnzhiDownloadControlTaskExecutor.execute(step("kept"), 213, done("kept done", 213, finished));
        assertTrue(AnzhiDownloadControlTaskExecutor.getInstance().isInQueue(211L));
        assertTrue(AnzhiDownloadControlTaskExecutor.getInstance().isInQueue(212L));

        assertTrue(AnzhiDownloadControlTaskExecutor.cancel(byRunnable));
        assertTrue(AnzhiDownloadControlTaskExecutor.cancel(212L));
        assertFalse(AnzhiDownloadControlTaskExecutor.getInstance().isInQueue(211L));
        assertFalse(AnzhiDownloadControlTaskExecutor.getInstance().isInQueue(212L));
        blocker.countDown();
        assertTrue(finished.await(10, TimeUnit.SECONDS));

        // The blocking task logs nothing itself, only its callback; the two cancelled steps never
        // run, and "kept" still runs after them in order.
        assertEquals(Arrays.asList("blocker done", "kept", "kept done"), log);
    }
}
