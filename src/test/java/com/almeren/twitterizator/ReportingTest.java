/*
 * Checks crash and session reporting through the messages logged under the "FlurryAgent" tag. The
 * first test crashes a background thread and reads the uncaught-error report and the session end.
 * It then opens, clicks and closes the about screen and expects no entry. The second test calls
 * FlurryWrapper's start and stop directly for two activities, then reports a wrapped exception.
 * flurry() is the one reader of the log for both tests.
 */
package com.almeren.twitterizator;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ReportingTest extends AppTest {
    /** Job 25: an uncaught crash goes to the crash reporter; a test build starts no session and sends no event. */
    @Test
    public void crashIsReportedAndTestBuildSendsNothing() throws Exception {
        // Thrown on its own thread, the exception goes uncaught; join returns only after that
        // thread's uncaught handler has run, so the log is complete before it is read.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        List<String> log = flurry();
        assertTrue(log.stream().anyMatch(m -> m.startsWith("error uncaught_error: ") && m.contains("||boom\njava.lang.IllegalStateException")));
        // The crash must also close the session, as the last entry shows.
        assertEquals("session ended", log.get(log.size() - 1));

        // Clearing the log leaves only what the about screen writes for the check below.
        ShadowLog.clear();
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        ((ListView) about.get().findViewById(R.id.listView)).getChildAt(0).performClick();
        about.pause().stop().destroy();
        // The list's string form is compared, so an empty list reads "[]".
        assertEquals("[]", flurry().toString());
    }

    /** Job 25 rules: one session spans the tracked activities and ends with the last; a report names the root cause. */
    @Test
    public void sessionSpansActivitiesAndReportNamesRootCause() {
        Activity first = Robolectric.buildActivity(Activity.class).get();
        Activity second = Robolectric.buildActivity(Activity.class).get();
        FlurryWrapper.start_flurry_session(first);
        FlurryWrapper.start_flurry_session(second);
        // Stopping only the first of two started activities writes no end, because the second
        // still holds the session.
        FlurryWrapper.stop_flurry_session(first);
        assertEquals(1, flurry().size());
        assertTrue(flurry().get(0).matches("session (started|continued) .*"));
        FlurryWrapper.stop_flurry_session(second);
        assertEquals("session ended", flurry().get(1));

        // The report carries the cause's message "disk full" and its class rather than the outer
        // "outer", with "sync" between the bars.
        FlurryWrapper.reportThrowable(new RuntimeException("outer", new IOException("disk full")), false, "sync");
        String report = flurry().get(2);
        assertTrue(report.startsWith("error internal_error: ") && report.contains("|sync|disk full\njava.io.IOException"));
    }

    private static List<String> flurry() {
        // Skips "capture" and "continue" messages, so the tests' positions 0, 1 and 2 count only
        // session and error entries.
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(item -> item.msg)
                .filter(m -> !m.startsWith("capture") && !m.startsWith("continue")).collect(Collectors.toList());
    }
}
