/*
 * Shows one account's profile header and its stream, and lets the user follow or unfollow that
 * account. The account comes from a URI whose host is a screen name, or else from the accountId
 * extra. When a screen name is not stored locally, it is fetched first and a loading view shows in
 * the meantime. bindCompleteData fills the header through bindData and starts the StreamAdapter;
 * bindData may fetch fresh account data once and then bind again. The counters open
 * ListUsersActivity, and the follow button runs a Friendship task that updates saved search
 * relations and logs an event.
 */
package com.almeren.twitterizator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.almeren.adapters.StreamAdapter;
import com.almeren.models.TAccount;
import com.almeren.tasks.Friendship;
import com.almeren.tasks.GetAccountInfo;
import com.almeren.tasks.GetLayoutBackground;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.types.Types;
import com.almeren.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    private DisplayImageOptions options;

    private TSearch search;
    /**
     * Forces one refresh from the network. It is set by the updated extra or, in bindData, when
     * account.shouldBeUpdated() returns true.
     */
    private boolean updateData = false;
    private StreamAdapter adapter;
    private PullToRefreshListView pullToRefreshView;
    private long accountId;
    private TAccount account;
    /**
     * False while a screen-name lookup is pending, so onCreate leaves the binding to that lookup's
     * callback.
     */
    private boolean ready;
    /** Set once the refresh has started; the refreshed account is bound without another. */
    private boolean refreshed;

    private LinearLayout profileLayout;
    private ImageView avatar;
    private TextView name;
    private TextView info;
    private TextView screenName;
    private TextView location;
    private TextView countFriends;
    private TextView countFollowers;
    private TextView countTweets;
    private Button operationButton;
    private View loadingLayout;
    private View mainLayout;
    private View followsYouBlock;
    private View counterFriends;
    private View counterFollowers;
    private ProgressBar operationProgressbar;

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ready = true;
        accountId = getIntent().getLongExtra("accountId", 0);
        updateData = getIntent().getBooleanExtra("updated", false);

        options = Utils.getRoundedDisplayImageOptions(0);

        // These two views are found before getUserByScreenName, because it switches their
        // visibility.
        mainLayout = findViewById(R.id.mainLayout);
        loadingLayout = findViewById(R.id.loadingLayout);

        Uri data = getIntent().getData();
        if (data != null) {
            // The URI's host is taken as the screen name.
            String screenName = data.getHost();
            getUserByScreenName(screenName);
        }

        String searchExtra = getIntent().getStringExtra("search");
        if (searchExtra != null && searchExtra.length() > 0) {
            // A search extra makes follow changes save relations through this TSearch.
            search = new TSearch(Twitterizator.profile, searchExtra);
        }

        initViews();
        if (ready) {
            bindCompleteData();
        }
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        adView = TAdView.instance(this);
    }

    /**
     * Looks up the account locally by screen name, and on a hit accountId takes its id. On a miss
     * it fetches the account: an error shows a toast and finishes the activity, while success
     * binds the data and shows the main layout.
     */
    private void getUserByScreenName(String screenName) {
        account = TAccount.getAccount(Twitterizator.profile, screenName);
        if (account == null) {
            ready = false;
            mainLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            new GetAccountInfo(this, new Tasks.OnCompleteListener<TaskResult>() {
                @Override
                public void onComplete(TaskResult result) {
                    TAccount updatedAccount = result.account;
                    String error = result.error;
                    if (error != null) {
                        Toast.makeText(ProfileActivity.this, ProfileActivity.this.getResources().getString(R.string.account_not_found), Toast.LENGTH_LONG).show();
                        ProfileActivity.this.finish();
                    }
                    else {
                        account = updatedAccount;
                        // The fetched account's id replaces the accountId extra, as on a local hit.
                        accountId = account.id;
                        bindCompleteData();
                        mainLayout.setVisibility(View.VISIBLE);
                        loadingLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onCancel() {

                }
            }).setScreenName(screenName).execute();
        }
        else {
            accountId = account.id;
        }
    }

    private void bindCompleteData() {
        if (account == null) {
            // Falls back to loading by accountId, which is 0 when the extra is missing and no
            // screen name was resolved.
            account = TAccount.getAccount(Twitterizator.profile, accountId);
        }
        bindData();
        initAdapter();
    }

    private void initViews() {
        pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

        profileLayout = (LinearLayout) findViewById(R.id.profileLayout);
        avatar = (ImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        info = (TextView) findViewById(R.id.info);
        screenName = (TextView) findViewById(R.id.screenName);
        location = (TextView) findViewById(R.id.location);
        countFriends = (TextView) findViewById(R.id.countFriends);
        countFollowers = (TextView) findViewById(R.id.countFollowers);
        countTweets = (TextView) findViewById(R.id.countTweets);
        operationButton = (Button) findViewById(R.id.operationButton);
        followsYouBlock = findViewById(R.id.follows_you_block);
        counterFriends = findViewById(R.id.counterFriends);
        counterFollowers = findViewById(R.id.counterFollowers);
        operationProgressbar = (ProgressBar) findViewById(R.id.operationProgressbar);

        operationButton.setOnClickListener(this);
        counterFriends.setOnClickListener(this);
        counterFollowers.setOnClickListener(this);

        dimensions(profileLayout);
    }

    private void bindData() {
        // There is no follow button on the signed-in user's own profile.
        if (account.id == Twitterizator.profile.accountId) {
            operationButton.setVisibility(View.GONE);
        }
        screenName.setText(account.getLogin());
        name.setText(account.name);
        info.setText(account.description);
        countFollowers.setText(String.valueOf(account.countFollowers));
        countFriends.setText(String.valueOf(account.countFriends));
        countTweets.setText(String.valueOf(account.countTweets));
        // Location is set only when present; otherwise the layout's own text stays.
        if (account.getLocation() != null) {
            location.setText(account.getLocation());
        }
        followsYouBlock.setVisibility(account.isFollower ? View.VISIBLE : View.GONE);

        setLayoutBackground();

        changeFollowButtonState(account.isFollower);

        if (!updateData) {
            updateData = account.shouldBeUpdated();
        }

        // Without refreshed, the bindData call inside the callback would start another fetch. With
        // it, that second call takes the else branch and shows the avatar.
        if (updateData && !refreshed) {
            refreshed = true;
            new GetAccountInfo(context, new Tasks.OnCompleteListener<TaskResult>() {
                @Override
                public void onComplete(TaskResult result) {
                    account = result.account;
                    bindData();
                    Log.e("checker", account.getBiggerAvatar());
                    ImageLoader.getInstance().displayImage(account.getBiggerAvatar(), avatar, options);
                    setLayoutBackground();
                }

                @Override
                public void onCancel() {

                }
            }).setAccountId(accountId).execute();
        }
        else {
            ImageLoader.getInstance().displayImage(account.getBiggerAvatar(), avatar, options);
        }
    }

    /**
     * The background loads asynchronously, and the callback checks profileLayout for null before
     * setting it.
     */
    private void setLayoutBackground() {
        new GetLayoutBackground(this, new Tasks.OnCompleteListener<TaskResult>() {
            @Override
            public void onComplete(TaskResult result) {
                if (profileLayout != null) {
                    profileLayout.setBackgroundDrawable(result.drawable);
                }
            }

            @Override
            public void onCancel() {

            }
        }).setUri(account.getProfile_background()).execute();
    }

    /**
     * The stream for this account loads at once and reloads on each pull.
     */
    private void initAdapter() {
        adapter = new StreamAdapter(this, Twitterizator.profile);
        adapter.setAccount(account);
        pullToRefreshView.setAdapter(adapter);
        adapter.showLoading();
        adapter.setListView(pullToRefreshView);
        adapter.upload();
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                adapter.upload();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the two counters set an intent; the follow button runs its task and starts no
        // activity.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.counterFriends:
                intent = new Intent(this, ListUsersActivity.class);
                intent.putExtra("type", Types.FRIENDS.toString());
                FlurryWrapper.logEvent("view_friends");
                break;

            case R.id.counterFollowers:
                intent = new Intent(this, ListUsersActivity.class);
                intent.putExtra("type", Types.FOLLOWERS.toString());
                FlurryWrapper.logEvent("view_followers");
                break;

            case R.id.operationButton:
                operationProgressbar.setVisibility(View.VISIBLE);
                operationButton.setVisibility(View.GONE);

                // The button stays hidden behind a progress bar until the task finishes. Then the
                // account is replaced by the task's result and the button comes back.
                new Friendship(Twitterizator.profile, this, new Tasks.OnCompleteListener<TaskResult>() {
                    @Override
                    public void onComplete(TaskResult result) {
                        TAccount accountChanged = result.account;
                        String error = result.error;
                        account = accountChanged;
                        operationProgressbar.setVisibility(View.GONE);
                        operationButton.setVisibility(View.VISIBLE);
                        changeFollowButtonState(account.isFollower);
                        if (error != null) {
                            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // With a search, relations are saved for the changed account. Without
                            // one, relations are erased only when the account is no longer a
                            // friend.
                            if (search != null) {
                                search.saveRelations(accountChanged);
                            }
                            else {
                                if (!account.isFriend) {
                                    TSearch.eraseUserRelations(Twitterizator.profile, account);
                                }
                            }

                            Map<String, String> data = new HashMap<String, String>();
                            data.put("from", "profile");
                            // The event records follow or unfollow according to the friendship
                            // state after the operation.
                            data.put("operation", account.isFriend ? "follow" : "unfollow");
                            FlurryWrapper.logEvent("following", data);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }

                }).setAccount(account).execute();
                break;
        }

        if (intent != null) {
            // Both list screens need the screen name for their title and the account id for their
            // load.
            intent.putExtra("screen_name", account.screen_name);
            intent.putExtra("accountId", accountId);
            startActivity(intent);
        }
    }

    private void changeFollowButtonState(boolean result) {
        // A friend gets a blue unfollow button with white text, and anyone else a grey follow
        // button with black text; the choice depends on account.isFriend.
        if (account.isFriend) {
            operationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_blue));
            operationButton.setText(getString(R.string.unfollow_btn));
            operationButton.setTextColor(Color.parseColor("#ffffff"));
        }
        else {
            operationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_grey));
            operationButton.setText(getString(R.string.follow_btn));
            operationButton.setTextColor(Color.parseColor("#000000"));
        }
    }
}
