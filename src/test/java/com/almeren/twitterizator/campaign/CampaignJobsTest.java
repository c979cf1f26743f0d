package com.almeren.twitterizator.campaign;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almeren.models.TAccount;
import com.almeren.tasks.GetAccountsIds;
import com.almeren.twitterizator.AppTest;
import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.almeren.twitterizator.campaign.CStatus.*;
import static com.almeren.twitterizator.campaign.CampaignTarget.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CampaignJobsTest extends AppTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /** Job 13: the campaigns menu lists campaigns under the pie and percent; a tap cancels or starts one. */
    @Test
    public void campaignListShowsPieAndStartsOrCancels() {
        signIn();
        // The empty list's one row holds no campaign: a tap and a long tap do nothing.
        CampaignListActivity first = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        ListView empty = rows(first);
        empty.performItemClick(null, empty.getHeaderViewsCount(), 0);
        assertFalse(empty.getOnItemLongClickListener().onItemLongClick(empty, null, empty.getHeaderViewsCount(), 0));
        Campaign running = campaign(FRIENDS, 20, 5, PROCESSING, "coffee");
        Campaign canceled = campaign(FOLLOWER, 10, 2, CANCELED, "coffee");
        campaign(RETWEET, 10, 12, FINISHED, "coffee");
        // Refreshed as the campaigns tour does after saving its sample, the list shows campaign rows.
        first.refreshData();
        assertTrue(empty.getAdapter().getView(empty.getHeaderViewsCount(), null, empty).findViewById(R.id.statusTitle) != null);
        CampaignListActivity list = (CampaignListActivity) open(FrontPageActivity.class, null, 203);

        // Plan 40; completed 5 + 2 + 10 (capped at its plan), canceled 10 - 2: 17 of 40 is 43%.
        assertEquals("43%", text(list, R.id.percent));
        View pie = list.findViewById(R.id.piegraph);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            pie.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, pie.getWidth() / 2f, 2, 0));
        assertEquals("Completed: 17.0", ShadowToast.getTextOfLatestToast());

        tap(list, running, AlertDialog.BUTTON_POSITIVE);
        assertEquals(CANCELED, find(running).getStatus());
        tap(list, canceled, AlertDialog.BUTTON_POSITIVE);
        assertEquals(PROCESSING, find(canceled).getStatus());
        View row = rows(list).getChildAt(position(list, canceled) - rows(list).getFirstVisiblePosition());
        assertEquals("Processing 2/10", text(row, R.id.statusTitle) + " " + text(row, R.id.progress));
    }

    /** Job 14: "add" opens the form, which refuses a bad plan and a missing promo text; the stats "Edit" saves in place. */
    @Test
    public void createCampaignWithChecksThenEditInPlace() {
        signIn();
        Activity form = open(CampaignListActivity.class, null, 0);
        ((EditText) form.findViewById(R.id.name)).setText("Coffee people");
        ((Spinner) form.findViewById(R.id.target)).setSelection(FOLLOWER.ordinal());
        for (String plan : new String[]{"5", "99999999999"}) {
            ((EditText) form.findViewById(R.id.plan)).setText(plan);
            assertEquals("The plan must be a number from 10 to 50.", save(form));
        }
        ((EditText) form.findViewById(R.id.plan)).setText("10");
        assertEquals(app.getString(R.string.campaign_error_promo, 50), save(form));
        ((EditText) form.findViewById(R.id.promo_tweet)).setText("coffee  running");
        assertNull(save(form));
        assertEquals(app.getString(R.string.campaign_created), ShadowToast.getTextOfLatestToast());
        Campaign saved = Campaign.getCampaigns(Twitterizator.profile, null, null)[0];
        assertEquals("Coffee people " + CREATED, saved.getName() + " " + saved.getStatus());
        assertEquals(2, CTag.getTags(Twitterizator.profile, saved, false).length);

        form = open(CampaignStatActivity.class, stat(saved.getId()), 0);
        assertEquals("Coffee people", text(form, R.id.name));
        ((EditText) form.findViewById(R.id.plan)).setText("30");
        save(form);
        Campaign[] all = Campaign.getCampaigns(Twitterizator.profile, null, null);
        assertEquals(1, all.length);
        assertEquals(30, find(saved).getPlan());
        assertEquals(2, CTag.getTags(Twitterizator.profile, saved, false).length);
    }

    /** Job 15: a long tap opens the statistics with the efficiency; cancel, start, edit and delete act on the campaign. */
    @Test
    public void campaignStatisticsFromLongTap() {
        signIn();
        Campaign c = fill(new Campaign(), FRIENDSHIP, 10, 4, PROCESSING, "coffee");
        c.setDateStart(System.currentTimeMillis() - 2 * DAY - 60000);
        c = save(c);
        // Two followed accounts, of which only the first follows back.
        for (long id : new long[]{901, 902}) {
            TAccount account = new TAccount();
            account.setId(id);
            account.setProfile(Twitterizator.profile);
            account.isFriend = true;
            account.isFollower = id == 901;
            account.save();
            CRequest request = new CRequest(Twitterizator.profile);
            request.setCampaign(c);
            request.setItemId(account.getRecordId());
            request.setTarget(FRIENDSHIP);
            request.setType(CRequest.Types.ACCOUNT);
            request.save();
        }
        CampaignListActivity list = (CampaignListActivity) open(FrontPageActivity.class, null, 203);
        rows(list).getOnItemLongClickListener().onItemLongClick(rows(list), null, position(list, c), 0);
        Intent intent = shadowOf(list).getNextStartedActivity();

        Activity stat = Robolectric.buildActivity(CampaignStatActivity.class, intent).setup().get();
        assertEquals("In 2 days the campaign made 2 requests and reached 4 accounts: 2 per request.", text(stat, R.id.efficiency));
        // A friendship succeeds only where the account follows back.
        assertEquals(1, CTag.getTags(Twitterizator.profile, c, true)[0].getSuccessful());
        shadowOf(stat).clickMenuItem(1);
        assertEquals(CANCELED, find(c).getStatus());
        shadowOf(Robolectric.buildActivity(CampaignStatActivity.class, intent).setup().get()).clickMenuItem(3);
        assertEquals(PROCESSING, find(c).getStatus());
        assertTrue(open(CampaignStatActivity.class, intent, 0) instanceof CampaignEditActivity);
        shadowOf(Robolectric.buildActivity(CampaignStatActivity.class, intent).setup().get()).clickMenuItem(2);
        assertNull(find(c));
        assertNull(CRequest.findAll(Twitterizator.profile, c));
        assertNull(CTag.getTags(Twitterizator.profile, c, false));
    }

    /** Job 16: each run works the one PROCESSING campaign: follows, retweets and unfollows reach the server and leave requests. */
    @Test
    public void campaignServiceRunsEachTarget() {
        signIn();
        assertEquals(104, run(FRIENDS, "coffee")[0].getAccount().id);
        assertTrue(server.isFollowing(ACCOUNT_ID, 104));
        assertEquals(1, run(FOLLOWER, "long").length);
        assertTrue(server.isFollowing(ACCOUNT_ID, 107));
        // This tag finds 114, 103 (already followed), 105 and 102 (already followed) before the tweet
        // the search keeps for its next page.
        assertEquals(4, run(FRIENDSHIP, "kate_runs").length);
        assertTrue(server.isFollowing(ACCOUNT_ID, 114) && server.isFollowing(ACCOUNT_ID, 105));
        CRequest[] retweet = run(RETWEET, "coffee");
        assertEquals(1039 + " " + CRequest.Types.TWEET, retweet[0].getItemId() + " " + retweet[0].getType());
        assertTrue(server.hasRetweeted(ACCOUNT_ID, 1039));

        // Unfollowing takes the loaded followed accounts that do not follow back.
        loadIds();
        CRequest[] unfollowed = run(UNFOLLOWERS, "");
        assertEquals(5, unfollowed.length);
        for (long id : new long[]{108, 109, 111, 115, 116}) assertFalse(server.isFollowing(ACCOUNT_ID, id));
        assertEquals(5, find(unfollowed[0].getCampaign()).getValue());
        // A later run of the same campaign leaves the unfollowed accounts alone.
        Campaign again = find(unfollowed[0].getCampaign());
        again.setStatus(PROCESSING);
        again.save();
        runService();
        for (long id : new long[]{108, 109, 111, 115, 116}) assertFalse(server.isFollowing(ACCOUNT_ID, id));
    }

    /** Jobs 14, 16: a campaign is saved only with a plan of 10 up to its target's maximum and, unless UNFOLLOWERS, a promo text. */
    @Test
    public void campaignChecks() {
        signIn();
        assertEquals(Campaign.RESULT_PLAN, fill(new Campaign(), FRIENDS, 51, 0, CREATED, "a").save());
        assertEquals(Campaign.RESULT_PLAN, fill(new Campaign(), RETWEET, 11, 0, CREATED, "a").save());
        assertEquals(Campaign.RESULT_PROMO, fill(new Campaign(), RETWEET, 10, 0, CREATED, "").save());
        assertNull(Campaign.getCampaigns(Twitterizator.profile, null, null));
        campaign(UNFOLLOWERS, 200, 0, CREATED, "");
        // Reaching the plan while PROCESSING saves the campaign as FINISHED with its dates.
        Campaign done = find(campaign(FRIENDS, 50, 50, PROCESSING, "a"));
        assertEquals(FINISHED, done.getStatus());
        assertTrue(done.getDateStart() > 0 && done.getDateFinish() >= done.getDateStart());
    }

    /** Job 16: follows and unfollows stop at 200 a day until the day is over; a run works one campaign only. */
    @Test
    public void dailyCapsAndOneCampaignPerRun() {
        signIn();
        String key = "campaign_" + Twitterizator.profile.id;
        long now = System.currentTimeMillis();
        cap(key, now + ",200,0");
        assertNull(run(FRIENDS, "coffee"));
        assertFalse(server.isFollowing(ACCOUNT_ID, 104));
        cap(key, (now - 2 * DAY) + ",200,0");
        assertEquals(1, run(FRIENDS, "coffee").length);
        assertTrue(server.isFollowing(ACCOUNT_ID, 104));

        loadIds();
        cap(key, now + ",0,200");
        assertEquals(5, run(UNFOLLOWERS, "").length);
        assertTrue(server.isFollowing(ACCOUNT_ID, 108));

        Campaign first = campaign(RETWEET, 10, 0, PROCESSING, "coffee");
        Campaign second = campaign(RETWEET, 10, 0, PROCESSING, "long");
        runService();
        assertTrue(server.hasRetweeted(ACCOUNT_ID, 1039) != server.hasRetweeted(ACCOUNT_ID, 1047));
        assertTrue((CRequest.findAll(Twitterizator.profile, first) == null) != (CRequest.findAll(Twitterizator.profile, second) == null));
    }

    /** Job 13: the free version refuses a sixth campaign and campaign removal with the premium dialog. */
    @Test
    public void premiumGatesStayShut() {
        signIn();
        Campaign kept = null;
        for (int i = 0; i < 5; i++) kept = campaign(RETWEET, 10, 0, CREATED, "coffee");
        CampaignListActivity list = Robolectric.buildActivity(CampaignListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(0);
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(app.getString(R.string.premium_denied_add_campaign), message());

        tap(list, kept, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.premium_remove_campaign), message());
        assertEquals(5, Campaign.getCampaigns(Twitterizator.profile, null, null).length);
    }

    /** Job 15: no requests give an efficiency of 0, and a campaign that is gone closes the statistics with a toast. */
    @Test
    public void statisticsEdgeCases() {
        signIn();
        Campaign c = campaign(RETWEET, 10, 3, PROCESSING, "coffee");
        Activity stat = Robolectric.buildActivity(CampaignStatActivity.class, stat(c.getId())).setup().get();
        assertEquals("In 0 days the campaign made 0 requests and reached 3 accounts: 0 per request.", text(stat, R.id.efficiency));
        // Finishing in onCreate, the screen goes no further on the phone.
        stat = Robolectric.buildActivity(CampaignStatActivity.class, stat(c.getId() + 1)).create().get();
        assertTrue(stat.isFinishing());
        assertEquals(app.getString(R.string.campaign_not_exists), ShadowToast.getTextOfLatestToast());
    }

    private static Campaign fill(Campaign c, CampaignTarget target, int plan, int value, CStatus status, String promo) {
        c.setProfile(Twitterizator.profile);
        c.setTarget(target);
        c.setPlan(plan);
        c.setValue(value);
        c.setStatus(status);
        c.setPromo(promo);
        return c;
    }

    /** Saves a valid campaign with the tags of its promo text. */
    private static Campaign save(Campaign c) {
        assertEquals(Campaign.RESULT_OK, c.save());
        CTag.saveTags(c, c.getPromo());
        return c;
    }

    private static Campaign campaign(CampaignTarget target, int plan, int value, CStatus status, String promo) {
        return save(fill(new Campaign(), target, plan, value, status, promo));
    }

    private static Campaign find(Campaign c) {
        return Campaign.find(c.getId(), Twitterizator.profile);
    }

    private static String text(Object parent, int id) {
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Clicks the menu item of a new activity of the class and opens the activity it starts. */
    private static Activity open(Class<? extends Activity> type, Intent intent, int item) {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(activity).clickMenuItem(item);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> started = next.getComponent().getClassName().equals(CampaignEditActivity.class.getName())
                ? CampaignEditActivity.class : CampaignListActivity.class;
        return Robolectric.buildActivity(started, next).setup().get();
    }

    private Intent stat(long id) {
        return new Intent(app, CampaignStatActivity.class).putExtra("campaignId", id);
    }

    /** Presses SAVE and returns the error shown, if any. */
    private String save(Activity form) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(form).clickMenuItem(0);
        settle();
        return ShadowAlertDialog.getLatestAlertDialog() == before ? null : message();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static ListView rows(CampaignListActivity list) {
        return ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static int position(CampaignListActivity list, Campaign campaign) {
        ListView rows = rows(list);
        for (int i = 0; i < rows.getCount(); i++) {
            Object item = rows.getItemAtPosition(i);
            if (item instanceof Campaign && ((Campaign) item).getId() == campaign.getId()) return i;
        }
        throw new AssertionError("no row for campaign " + campaign.getId());
    }

    /** Taps the campaign's row and presses a button of the actions dialog. */
    private void tap(CampaignListActivity list, Campaign campaign, int button) {
        rows(list).performItemClick(null, position(list, campaign), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    private void cap(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    private void loadIds() {
        new GetAccountsIds(Twitterizator.profile, app, null).execute();
        settle();
    }

    private void runService() {
        Robolectric.buildService(CampaignService.class).create().startCommand(0, 1);
        settle();
    }

    /** Runs the service with a new PROCESSING campaign, cancels it and returns its requests. */
    private CRequest[] run(CampaignTarget target, String tags) {
        Campaign c = campaign(target, 10, 0, PROCESSING, tags);
        runService();
        c = find(c);
        c.setStatus(CANCELED);
        c.save();
        return CRequest.findAll(Twitterizator.profile, c);
    }
}
