/*
 * Tests the first-run path: with no account the front page sends the user to the chooser, and
 * adding a Twitter account goes through OAuth. In the OAuth test the code acts as the browser: it
 * opens the authorize address that the app started, reads the redirect without following it, and
 * passes the callback to TwitterRetrieveTokenActivity as a new intent. It then checks the front
 * page that activity starts and the followers stored by the first load. A second pass sends a
 * denied callback and checks the toast and the update flag.
 */
package com.almeren.twitterizator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.almeren.types.Types;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTest {
    /** Job 1: with no account the launcher opens the account chooser; with one, the front page stays. */
    @Test
    public void launchOpensChooserUntilAnAccountExists() {
        Activity front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // With no profile stored, the front page starts AddAccountActivity at once.
        assertEquals(AddAccountActivity.class.getName(), shadowOf(front).getNextStartedActivity().getComponent().getClassName());

        signIn();
        front = Robolectric.buildActivity(FrontPageActivity.class).setup().get();
        // Once a profile is active, the front page starts nothing and stays open.
        assertEquals(null, shadowOf(front).getNextStartedActivity());
        assertTrue(!front.isFinishing());
    }

    /** Job 2: OAuth through the browser's round trip, then the first load of ids, retweets and mentions. */
    @Test
    public void addTwitterAccountThenFirstLoad() throws Exception {
        Activity chooser = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        // The Twitter button starts the token activity. Its intent is reused below for the second
        // account.
        chooser.findViewById(R.id.twitter).performClick();
        Intent authorize = shadowOf(chooser).getNextStartedActivity();
        ActivityController<TwitterRetrieveTokenActivity> controller =
                Robolectric.buildActivity(TwitterRetrieveTokenActivity.class, authorize).setup();

        Intent[] browser = new Intent[1];
        // The browser intent appears asynchronously, so the test polls for it;
        // peekNextStartedActivity leaves it queued.
        waitFor(() -> (browser[0] = shadowOf(controller.get()).peekNextStartedActivity()) != null);
        // The browser: the user allows access and the page sends it on to the callback.
        HttpURLConnection page = (HttpURLConnection) new URL(browser[0].getDataString()).openConnection();
        // The redirect is not followed, so its Location header, the callback address, can be read.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        // newIntent delivers the callback to the running activity, as the browser's return would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));

        waitFor(() -> controller.get().isFinishing());
        Intent front = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(FrontPageActivity.class.getName(), front.getComponent().getClassName());
        // isUpdate set to true asks the front page to run the first load.
        assertTrue(front.getBooleanExtra("isUpdate", false));
        assertEquals(ACCOUNT_ID, Twitterizator.profile.accountId);

        Robolectric.buildActivity(FrontPageActivity.class, front).setup();
        settle();
        // The first load stores 8 followers, counted over all time (PeriodTypes.NONE).
        assertEquals(8, Twitterizator.db.getCountAccounts(Twitterizator.profile, Types.FOLLOWERS, com.almeren.utils.PeriodTypes.NONE, 0));

        // Adding another account, the user denies access: the front page opens without a first load and says so.
        ActivityController<TwitterRetrieveTokenActivity> denied =
                Robolectric.buildActivity(TwitterRetrieveTokenActivity.class, authorize).setup();
        waitFor(() -> (browser[0] = shadowOf(denied.get()).peekNextStartedActivity()) != null);
        // The browser intent is taken off the queue so that the next started activity read below
        // is the front page.
        shadowOf(denied.get()).getNextStartedActivity();
        // The denied callback carries the request token taken from the authorize address.
        denied.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("x-latify-oauth-twitter://callback?denied="
                + Uri.parse(browser[0].getDataString()).getQueryParameter("oauth_token"))));
        waitFor(() -> denied.get().isFinishing());
        // The default is true, so the assert fails if the extra is missing; only an explicit false
        // passes.
        assertFalse(shadowOf(denied.get()).getNextStartedActivity().getBooleanExtra("isUpdate", true));
        assertEquals(app.getString(R.string.twitter_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
