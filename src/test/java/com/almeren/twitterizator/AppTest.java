package com.almeren.twitterizator;

import android.app.Application;
import android.os.Looper;

import com.almeren.models.TProfile;
import com.almeren.stubserver.StubServer;
import com.almeren.tasks.Tasks;
import com.almeren.types.TSystem;
import com.almeren.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the stand-in server with the shipped data answers for Twitter and Facebook.
 * twitter4j reads its addresses once per process, so every server of the run takes the port of
 * the first one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The data file's Twitter account. */
    protected static final long ACCOUNT_ID = 101;

    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(Integer.getInteger("stub.port", 0), new File("stubs/stubserver-data.json"));
        System.setProperty("stub.port", String.valueOf(server.getPort()));
        server.setSystemProperties();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    /** Stores the data file's account as a signed-in Twitter profile and makes it the active one. */
    protected TProfile signIn() {
        long id = Twitterizator.db.updateProfile(0L, ACCOUNT_ID, "kate_runs", server.accessToken(),
                server.accessTokenSecret(), TSystem.TWITTER, true);
        Preferences.setProfileId(app, id);
        Twitterizator.getInstance().updateProfile();
        return Twitterizator.profile;
    }

    /** Runs the main looper and the task queue until both have nothing left to do. */
    protected void settle() {
        waitFor(() -> {
            ThreadPoolExecutor executor = executor();
            return executor == null || (executor.getActiveCount() == 0 && executor.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle());
        });
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = condition.getAsBoolean() ? quiet + 1 : 0;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ThreadPoolExecutor executor() {
        try {
            Field field = Tasks.class.getDeclaredField("executor");
            field.setAccessible(true);
            return (ThreadPoolExecutor) field.get(Tasks.inst());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
