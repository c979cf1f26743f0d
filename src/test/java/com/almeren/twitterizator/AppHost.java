package com.almeren.twitterizator;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almeren.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: brings up the stand-in server with its shipped data, points the app at it,
 * starts the manifest's launcher activity the way the phone does (Robolectric has already created
 * the app's own Application, not the tests' one) and prints the visible texts of the screen it lands on.
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Twitterizator.class)
public class AppHost {
    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0), new File("stubs/stubserver-data.json"));
        server.setSystemProperties();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                    .asSubclass(Activity.class), launch).setup().get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null)
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            System.out.println("== " + activity.getClass().getSimpleName() + " (server " + server.baseUrl() + ")");
            print(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
