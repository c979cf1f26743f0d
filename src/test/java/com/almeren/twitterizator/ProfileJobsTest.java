package com.almeren.twitterizator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almeren.adapters.StreamAdapter;
import com.almeren.adapters.UsersAdapter;
import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.types.TOperation;
import com.almeren.types.TSystem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileJobsTest extends AppTest {
    /** Job 8: an @name in a tweet opens that profile with its info, counts, banner and timeline. */
    @Test
    public void mentionOpensProfile() {
        signIn();
        ProfileActivity profile = openByName("Thanks @tom_bakes for the banana bread fuel!");
        waitFor(() -> list(profile) != null && list(profile).getCount() == 8 && list(profile).getItem(0) != null
                && profile.findViewById(R.id.profileLayout).getBackground() instanceof BitmapDrawable);
        ListAdapter timeline = list(profile);

        assertEquals("Tom Baker", text(profile, R.id.name));
        assertEquals("@tom_bakes", text(profile, R.id.screenName));
        assertEquals("5", text(profile, R.id.countFollowers));
        assertEquals("3", text(profile, R.id.countFriends));
        assertEquals("8", text(profile, R.id.countTweets));
        assertEquals(1040, ((Status) timeline.getItem(0)).getId());
        assertEquals(640, ((BitmapDrawable) profile.findViewById(R.id.profileLayout).getBackground()).getBitmap().getWidth());
        // Opened again, here by a bare link without extras, the profile comes from the stored account.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("twitterizator-profile://tom_bakes"));
        assertEquals("Bristol, UK", text(Robolectric.buildActivity(ProfileActivity.class, link).setup().get(), R.id.location));
        // A later page that fails, here for a lost connection, leaves the statuses shown.
        settle();
        server.stop();
        ((StreamAdapter) timeline).upload();
        settle();
        assertTrue(timeline.getView(0, null, new FrameLayout(profile)).findViewById(R.id.status) != null);
    }

    /** Job 9: the profile's followers counter lists that account's followers. */
    @Test
    public void profileCounterListsFollowers() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("limit", "2").commit();
        ProfileActivity profile = openByName("@tom_bakes");
        waitFor(() -> "Tom Baker".equals(text(profile, R.id.name)));
        profile.findViewById(R.id.counterFollowers).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(ListUsersActivity.class.getName(), intent.getComponent().getClassName());

        ListUsersActivity users = Robolectric.buildActivity(ListUsersActivity.class, intent).setup().get();
        ListAdapter list = list(users);
        waitFor(() -> list.getCount() == 2 && list.getItem(0) != null);
        // Each pull-up adds the next page below the ones before.
        ((UsersAdapter) list).upload();
        waitFor(() -> list.getCount() == 4);
        ((UsersAdapter) list).upload();
        waitFor(() -> list.getCount() == 5);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals("ruth_news", ((TAccount) list.getItem(0)).screen_name);
    }

    /** Job 10: the profile's follow button follows, then unfollows, on the server and in the operations. */
    @Test
    public void followThenUnfollowFromProfile() {
        TProfile me = signIn();
        ProfileActivity profile = openByName("@mark_travels");
        assertEquals(null, tap(profile));
        assertTrue(server.isFollowing(ACCOUNT_ID, 104));
        assertEquals("Unfollow", text(profile, R.id.operationButton));
        TAccount mark = TAccount.getAccount(me, 104);
        assertEquals(1, TOperation.getList(me, mark, TOperation.OperationTypes.NEW_FRIEND, TOperation.OperationFlags.FRIEND_REQUEST_OPEN).size());

        assertEquals(null, tap(profile));
        assertTrue(!server.isFollowing(ACCOUNT_ID, 104));
        assertEquals("Follow", text(profile, R.id.operationButton));
        assertEquals(1, TOperation.getList(me, mark, TOperation.OperationTypes.LOST_FRIEND, null).size());
        assertEquals(1, TOperation.getList(me, mark, TOperation.OperationTypes.NEW_FRIEND, TOperation.OperationFlags.FRIEND_REQUEST_CLOSE).size());
    }

    /** The daily cap of follow requests refuses the next follow; "no limit" lifts it. */
    @Test
    public void dailyFollowLimit() {
        signIn();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maximim_requests", "1").commit();
        assertEquals(null, tap(openByName("@mark_travels")));

        ProfileActivity nina = openByName("@nina_photos");
        assertEquals(app.getString(R.string.exceeded_requests_limit), tap(nina));
        assertTrue(!server.isFollowing(ACCOUNT_ID, 105));
        assertEquals("Follow", text(nina, R.id.operationButton));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("maximim_requests", "no limit").commit();
        assertEquals(null, tap(nina));
        assertTrue(server.isFollowing(ACCOUNT_ID, 105));
    }

    /** Twitter's refusals reach the follow button as ErrorHandler's messages and change nothing. */
    @Test
    public void followErrorsShowTheirMessages() {
        TProfile me = signIn();
        ProfileActivity first = openByName("@max_private");
        ProfileActivity second = openByName("@max_private");
        assertEquals(null, tap(first));
        assertEquals(app.getString(R.string.you_already_requested_to_follow), tap(second));
        assertEquals("Follow", text(second, R.id.operationButton));

        String[] messages = {app.getString(R.string.user_suspendend), app.getString(R.string.page_doesnt_exist)};
        long[] ids = {113, 999};
        for (int i = 0; i < ids.length; i++) {
            // Stored by an earlier sync, since then suspended or deleted on Twitter.
            TAccount gone = new TAccount(ids[i], TSystem.TWITTER, "gone" + i, "Gone", server.baseUrl() + "img/avatar/113.png",
                    "", false, false, 1, 1, server.baseUrl() + "img/banner/113", 1, "", 0, 0);
            gone.save();
            Intent row = new Intent(app, ProfileActivity.class).putExtra("accountId", ids[i]).putExtra("updated", true);
            assertEquals(messages[i], tap(Robolectric.buildActivity(ProfileActivity.class, row).setup().get()));
            assertEquals(0, TOperation.getList(me, gone, null, null).size());
        }
    }

    /** Follows the first @name link of a tweet's text into the profile screen it starts. */
    private ProfileActivity openByName(String tweet) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Spanned text = MyClickableSpan.getSpanned(host, tweet);
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(new TextView(host));
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Taps the follow button and waits for the answer; gives the toast it showed, if any. */
    private String tap(ProfileActivity profile) {
        settle();
        ShadowToast.reset();
        profile.findViewById(R.id.operationButton).performClick();
        waitFor(() -> profile.findViewById(R.id.operationButton).getVisibility() == View.VISIBLE);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen's own list adapter, inside the header and footer rows of PullToRefresh. */
    private static ListAdapter list(Activity activity) {
        ListAdapter adapter = ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView().getAdapter();
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
