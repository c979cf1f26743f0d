package com.almeren.utils;

import android.app.Activity;
import android.os.Looper;

import com.almeren.tasks.Tasks;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsJobsTest {
    /** Job 26: growth percents round to two places (half up), pixels scale by density, dates follow the configured locale. */
    @Test
    @Config(qualifiers = "de-xhdpi")
    public void utilsRoundScaleAndFormat() {
        assertEquals(33.33, Utils.roundResult(1 * 100.0 / 3, 2), 0);
        assertEquals(-66.67, Utils.roundResult(-2 * 100.0 / 3, 2), 0);
        assertEquals(3.0, Utils.roundResult(2.5, 0), 0);
        assertEquals(50f, Utils.convertPixelsToDp(100, RuntimeEnvironment.getApplication()), 0);

        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.JANUARY, 2, 15, 4);
        String date = Utils.getDateTimeString(RuntimeEnvironment.getApplication(), calendar.getTime());
        assertTrue(date, date.startsWith("02.01.2024") && date.endsWith("15:04"));
    }

    /** Job 26: the age of a relation shows minutes, then hours, then days, then years, months and days. */
    @Test
    public void periodDifferenceByLargestUnit() {
        DateTimeZone zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.UTC);
        try {
            DateTime now = DateTime.now();
            assertEquals("5 minutes", new JPeriod(now.minusMinutes(5).getMillis()).getDifference());
            assertEquals("3 hours, 7 minutes", new JPeriod(now.minusHours(3).minusMinutes(7).getMillis()).getDifference());
            assertEquals("9 days, 5 hours", new JPeriod(now.minusDays(9).minusHours(5).getMillis()).getDifference());
            // A larger unit shows even when the next smaller one is zero.
            assertEquals("9 days, 0 hours", new JPeriod(now.minusDays(9).getMillis()).getDifference());
            String year = new JPeriod(now.minusYears(1).minusHours(3).getMillis()).getDifference();
            assertTrue(year, year.startsWith("1 years, 0 months, "));
            // A month's length varies, so the days left over do too.
            String months = new JPeriod(now.minusMonths(1).minusDays(4).minusHours(6).getMillis()).getDifference();
            assertTrue(months, months.matches("0 years, 1 months, [4-7] days"));
        } finally {
            DateTimeZone.setDefault(zone);
        }
    }

    /** Job 26: a timer title is held until it is stopped with show; null and unknown titles are refused. */
    @Test
    public void timerHoldsTitleUntilShown() {
        Timer timer = new Timer();
        assertTrue(timer.start("load"));
        assertFalse(timer.start("load"));
        assertFalse(timer.start(null));
        assertFalse(timer.stop("other", true));

        assertTrue(timer.stop("load", false));
        assertFalse(timer.start("load"));
        assertTrue(timer.stop("load", true));
        assertTrue(timer.start("load"));
    }

    /** Job 26: the task queue runs waiting tasks last in, first out; a task canceled while waiting never runs. */
    @Test
    public void taskQueueIsLastInFirstOut() throws Exception {
        CountDownLatch busy = new CountDownLatch(1);
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(4);
        List<String> order = Collections.synchronizedList(new ArrayList<String>());
        Tasks.inst().add(() -> {
            started.countDown();
            try {
                busy.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // The worker is busy before the others are queued, so only the queue decides their order.
        assertTrue(started.await(20, TimeUnit.SECONDS));
        for (String name : new String[] {"a", "b", "c"}) {
            Tasks.inst().add(() -> {
                order.add(name);
                done.countDown();
            });
        }
        Tasks.Task<String> canceled = new Tasks.Task<String>(RuntimeEnvironment.getApplication(), new Tasks.OnCompleteListener<String>() {
            @Override
            public void onComplete(String result) {
                order.add(result);
            }

            @Override
            public void onCancel() {
                order.add("canceled");
                done.countDown();
            }
        }) {
            @Override
            public String runTask() {
                return "ran";
            }
        };
        Tasks.inst().add(canceled);
        canceled.cancel();
        busy.countDown();

        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertEquals(List.of("canceled", "c", "b", "a"), order);
    }

    /** Job 26: a task canceled after its result or failure was posted to the screen delivers nothing more. */
    @Test
    public void cancelAfterPostingDeliversOnlyTheCancel() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        for (boolean fails : new boolean[] {false, true}) {
            Tasks.Task<String> task = new Tasks.Task<String>(activity, new Tasks.OnCompleteListener<String>() {
                @Override
                public void onComplete(String result) {
                    calls.add(result);
                }

                @Override
                public void onCancel() {
                    calls.add("canceled");
                }
            }) {
                @Override
                public String runTask() throws IOException {
                    if (fails) throw new IOException("offline");
                    return "ran";
                }
            };
            Tasks.inst().add(task);
            for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
            task.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("canceled", "canceled"), calls);
    }
}
