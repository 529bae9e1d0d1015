/*
 * Pins down the io.pov.util behaviour that other tests lean on. It covers the human-readable time
 * text, a joined list cut at a limit, and string lists saved to and read from preferences. It also
 * checks that MultithreadedAsyncTask runs tasks side by side, delivers results on the main looper
 * and drops a cancelled task's result.
 */
package io.pov.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import io.pov.TestSupport;
import io.pov.data.Pov;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The io.pov.util rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void timeTextUsesLargestWholeUnit() {
        // The timestamp is now minus 7200 seconds, so the text reads 2 hours. Only the part of the
        // place before the comma shows.
        Pov pov = new Pov(1, 2, "url", "Paris, France", (int) (System.currentTimeMillis() / 1000) - 7200, false, false);
        assertEquals("2 hours \u2022 Paris", pov.getTimestampLocation());
        assertEquals("59 seconds", TimeUtil.timestampToHumanReadable(59));
        // Units are whole and rounded down: 119 seconds is 1 minute, 15 days is 2 weeks, and a
        // negative span reads as 0 seconds.
        assertEquals("1 minute", TimeUtil.timestampToHumanReadable(119));
        assertEquals("1 day", TimeUtil.timestampToHumanReadable(86400));
        assertEquals("2 weeks", TimeUtil.timestampToHumanReadable(15 * 86400));
        assertEquals("0 seconds", TimeUtil.timestampToHumanReadable(-5));
    }

    @Test
    public void joinStopsAtLimit() {
        // With 2 names under a limit of 4, no ellipsis is added. With 5 names, the first 4 are
        // joined and the separator and an ellipsis follow.
        assertEquals("Ann, Bob", CommonUtil.joinStringArray(Arrays.asList("Ann", "Bob"), ", ", 4));
        assertEquals("Ann, Bob, Cid, Dan, \u2026",
                CommonUtil.joinStringArray(Arrays.asList("Ann", "Bob", "Cid", "Dan", "Eve"), ", ", 4));
        assertEquals("", CommonUtil.joinStringArray(new ArrayList<String>(), ", ", 10));
    }

    @Test
    public void stringArrayPrefRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        // A key never written reads as an empty list, not null, since isEmpty() is called on it.
        assertTrue(CommonUtil.getStringArrayPref(context, "activity_messages").isEmpty());
        // The first item holds a comma, a space and quotes, so the round trip shows that such
        // items come back whole and in order.
        ArrayList<String> messages = new ArrayList<String>(Arrays.asList("b, \"quoted\"", "a"));
        CommonUtil.setStringArrayPref(context, "activity_messages", messages);
        assertEquals(messages, CommonUtil.getStringArrayPref(context, "activity_messages"));
        // Writing an empty list must clear what was stored.
        CommonUtil.setStringArrayPref(context, "activity_messages", new ArrayList<String>());
        assertTrue(CommonUtil.getStringArrayPref(context, "activity_messages").isEmpty());
    }

    @Test
    public void parallelTasksDeliverOnMainThreadAndCancelledOneDoesNot() throws Exception {
        // The first task waits for the second to start: it only finishes if both run side by side.
        final CountDownLatch secondStarted = new CountDownLatch(1);
        final AtomicReference<String> first = new AtomicReference<String>();
        final AtomicReference<Looper> firstLooper = new AtomicReference<Looper>();
        new MultithreadedAsyncTask<Integer, Integer, String>() {
            @Override
            protected String doInBackground(Integer... params) {
                try {
                    // If the second task does not start within 5 seconds, the result is "serial".
                    // That fails the check below and shows the tasks ran one after another.
                    return secondStarted.await(5, TimeUnit.SECONDS) ? "done " + params[0] : "serial";
                } catch (InterruptedException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Records the looper of the thread running onPostExecute, which is checked below
                // to be the main one.
                firstLooper.set(Looper.myLooper());
                first.set(result);
            }
        }.executeParallel(7);

        final AtomicBoolean cancelledFinished = new AtomicBoolean();
        final AtomicBoolean cancelledDelivered = new AtomicBoolean();
        MultithreadedAsyncTask<Void, Integer, String> cancelled = new MultithreadedAsyncTask<Void, Integer, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // Counting down first frees the first task before this one sleeps.
                secondStarted.countDown();
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    // cancel(true) ends the wait
                } finally {
                    // Set in finally, so the flag is set whether the sleep ends or is interrupted.
                    cancelledFinished.set(true);
                }
                return "late";
            }

            @Override
            protected void onPostExecute(String result) {
                cancelledDelivered.set(true);
            }
        };
        // The cast passes a null array as the varargs, not an array holding one null.
        cancelled.executeParallel((Void[]) null);

        TestSupport.waitFor("first task result", () -> first.get() != null);
        assertEquals("done 7", first.get());
        assertSame(Looper.getMainLooper(), firstLooper.get());

        // The task is still asleep, so cancel(true) succeeds and interrupts it.
        assertTrue(cancelled.cancel(true));
        assertTrue(cancelled.isCancelled());
        TestSupport.waitFor("cancelled task to stop", cancelledFinished::get);
        // Running the main looper's pending work gives any posted result its chance to arrive, so
        // the false below means onPostExecute was never called for the cancelled task.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cancelledDelivered.get());
        // A second cancel returns false once the task is already cancelled.
        assertFalse(cancelled.cancel(true));
    }
}
