/*
 * Builds and fills one row of an account list. initView inflates the row, caches its child views,
 * routes the row and button clicks to onClick, and tags the views with the holder so adapters can
 * get it back from a recycled row. bindView shows one TAccount: it picks the visible widgets from
 * contentType and from whether the account is the current profile's own, then fills either the
 * relation text, counts and follow button (DEFAULT) or a status count (STAT). The button click
 * runs a Friendship task whose result replaces the held account and redraws the button; the row
 * click opens ProfileActivity. Each constructor sets context and contentType before calling
 * initView.
 */
package com.almeren.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.almeren.models.TAccount;
import com.almeren.tasks.Friendship;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.ProfileActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.TOperation;
import com.almeren.utils.Preferences;

import java.util.HashMap;
import java.util.Map;

public class AccountHolder extends BaseHolder {
    private LinearLayout accountLayout;
    private TAccount account;
    private ImageView avatar;
    private TextView login;
    private TextView name;
    private TextView description;
    private Button operationButton;
    private TextView info;
    private TextView countFriends;
    private TextView countFollowers;
    private ProgressBar operationProgressbar;
    private ImageView attention;
    /**
     * Maps account id to a status count and is read only by bindStat. The AccountsAdapter
     * constructor swaps in that adapter's own map, so counts merged there later are seen on the
     * next bind; the other constructors keep this empty map.
     */
    private Map<Long, Integer> statusStatistic = new HashMap<Long, Integer>();
    /**
     * DEFAULT or STAT picks the widgets hideAndSeek shows and the fill method bindView calls; null
     * matches neither, so no count is written.
     */
    private AccountsAdapter.ContentTypes contentType;
    /**
     * True when the bound account is the current profile's own account; the follow button is then
     * kept hidden.
     */
    private boolean isMe = false;

    /**
     * Only this constructor shares the adapter's statistics map, which STAT rows need.
     */
    public AccountHolder(AccountsAdapter adapter) {
        this.context = adapter.context;
        this.contentType = adapter.contentType;
        this.statusStatistic = adapter.statusStatistic;
        initView();
    }

    /**
     * Search results always use the DEFAULT layout, whatever the adapter holds.
     */
    public AccountHolder(SearchUsersAdapter adapter) {
        this.context = adapter.context;
        this.contentType = AccountsAdapter.ContentTypes.DEFAULT;
        initView();
    }

    public AccountHolder(UsersAdapter adapter) {
        this.context = adapter.context;
        this.contentType = adapter.contentType;
        initView();
    }

    @Override
    public void initView() {
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.list_account_item, null);
        accountLayout = (LinearLayout) view.findViewById(R.id.accountLayout);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        login = (TextView) view.findViewById(R.id.login);
        name = (TextView) view.findViewById(R.id.name);
        description = (TextView) view.findViewById(R.id.description);
        info = (TextView) view.findViewById(R.id.info);
        countFriends = (TextView) view.findViewById(R.id.countFriends);
        countFollowers = (TextView) view.findViewById(R.id.countFollowers);
        operationButton = (Button) view.findViewById(R.id.operationButton);
        operationProgressbar = (ProgressBar) view.findViewById(R.id.operationProgressbar);
        attention = (ImageView) view.findViewById(R.id.attention);

        // One listener for both views; onClick tells them apart by view id.
        accountLayout.setOnClickListener(this);
        operationButton.setOnClickListener(this);


        // Starts as a single space, as bindFriendshipData leaves it when the account is neither a
        // friend nor a follower.
        info.setText(" ");
        attention.setVisibility(View.GONE);

        // Needs contentType, so every constructor sets contentType before calling initView. isMe
        // is still false at this point; bindView runs it again for each account.
        hideAndSeek();

        // Most texts use two less than the preferred size and info one less again, so a preference
        // of 16 gives 14 and 13.
        int fontSize = Preferences.getFontSize(context) - 2;
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        operationButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        countFollowers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        countFriends.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        fontSize--;
        info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        // Adapters read the holder back through getTag when binding a recycled row.
        view.setTag(this);
        accountLayout.setTag(this);
    }

    /**
     * Only changes visibility. DEFAULT shows info, both counts and, unless isMe, the button, but
     * never hides the button, so bindView hides it for the own account. STAT hides info, the
     * friends count and the button and keeps the followers count, which bindStat reuses for the
     * status count.
     */
    private void hideAndSeek() {
        if (contentType != null && contentType == AccountsAdapter.ContentTypes.DEFAULT) {
            info.setVisibility(View.VISIBLE);
            countFriends.setVisibility(View.VISIBLE);
            countFollowers.setVisibility(View.VISIBLE);
            if (!isMe) {
                operationButton.setVisibility(View.VISIBLE);
            }
        }

        if (contentType != null && contentType == AccountsAdapter.ContentTypes.STAT) {
            info.setVisibility(View.GONE);
            countFriends.setVisibility(View.GONE);
            countFollowers.setVisibility(View.VISIBLE);
            operationButton.setVisibility(View.GONE);
        }
    }

    public void bindView(TAccount item) {
        account = item;

        // Reset first because rows are recycled; the warning shows only for an account with no
        // relation in either direction for which TOperation reports existing operations with the
        // current profile.
        attention.setVisibility(View.GONE);
        if (!account.isFollower && !account.isFriend) {
            TOperation op = new TOperation();
            op.account = item;
            op.profile = Twitterizator.profile;
            if (op.existOperations()) attention.setVisibility(View.VISIBLE);
        }

        // Worked out before hideAndSeek, which reads it to decide on the button.
        isMe = account.id == Twitterizator.profile.accountId;
        hideAndSeek();
        if (isMe) {
            operationButton.setVisibility(View.GONE);
        }

        // A missing screen_name hides the whole row, though the fields below are still filled.
        view.setVisibility(item.screen_name == null ? View.GONE : View.VISIBLE);
        login.setText(item.getLogin());
        name.setText(item.name);
        // The avatar loads in the background with the shared image options.
        ImageLoader.getInstance().displayImage(item.getBiggerAvatar(), avatar, Twitterizator.imageOptions);
        description.setText(item.description);

        if (contentType == AccountsAdapter.ContentTypes.DEFAULT) bindDefault();
        if (contentType == AccountsAdapter.ContentTypes.STAT) bindStat();
    }

    /**
     * Looks the count up by account id and writes it into the followers count view, the one count
     * STAT leaves visible.
     */
    private void bindStat() {
        int countStatuses = statusStatistic.get(account.id);
        countFollowers.setText(String.valueOf(countStatuses));
    }

    /**
     * Mutual follow shows the friendship text without a date. Friend-only or follower-only adds
     * the relation date. With neither, the text goes back to a single space.
     */
    private void bindFriendshipData() {
        info.clearComposingText();
        // An id of 0 means no relation matched and selects the single-space text below.
        int id = 0;
        boolean showRelDate = true;

        if (account.isFollower && account.isFriend) {
            id = R.string.info_about_friendship;
            showRelDate = false;
        }

        if (account.isFriend && !account.isFollower) {
            id = R.string.info_about_friend;
        }

        if (!account.isFriend && account.isFollower) {
            id = R.string.info_about_follow;
        }

        if (id > 0) {
            String text = context.getString(id);
            // A friend-only account gets the info_about_friend text, a space and the relation
            // date.
            if (showRelDate) text += " " + account.getRelationDate();
            info.setText(text);
        } else info.setText(" ");
    }

    private void bindDefault() {
        bindFriendshipData();
        countFollowers.setText(String.valueOf(account.countFollowers));
        countFriends.setText(String.valueOf(account.countFriends));

        changeFollowButtonState(account.isFriend);
    }

    /**
     * Decides on account.isFriend: a friend gets the blue background, the unfollow label and white
     * text; anyone else gets grey, the follow label and black text.
     */
    private void changeFollowButtonState(boolean isFollower) {
        if (account.isFriend) {
            operationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_blue));
            operationButton.setText(context.getString(R.string.unfollow_btn));
            operationButton.setTextColor(Color.parseColor("#ffffff"));
        } else {
            operationButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.btn_grey));
            operationButton.setText(context.getString(R.string.follow_btn));
            operationButton.setTextColor(Color.parseColor("#000000"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.operationButton:
                // A record id of 0 means the account has no stored row yet, so it is saved before
                // the task starts.
                if (account.getRecordId() == 0) {
                    account.setContext(context);
                    account.save();
                }
                // The progress bar stands in for the button until onComplete swaps them back.
                operationProgressbar.setVisibility(View.VISIBLE);
                operationButton.setVisibility(View.GONE);
                new Friendship(Twitterizator.profile, context, new Tasks.OnCompleteListener<TaskResult>() {
                    @Override
                    public void onComplete(TaskResult result) {
                        // An error is shown as a toast, yet result.account still replaces the held
                        // account and the button and relation text are redrawn from it.
                        if (result.error != null)
                            Toast.makeText(context, result.error, Toast.LENGTH_LONG).show();
                        account = result.account;
                        operationProgressbar.setVisibility(View.GONE);
                        operationButton.setVisibility(View.VISIBLE);
                        changeFollowButtonState(account.isFollower);
                        bindFriendshipData();
                    }

                    @Override
                    public void onCancel() {

                    }
                }).setAccount(account).execute();
                break;
            case R.id.accountLayout:
                // The account is saved if it was never stored or needUpdate says so, then its id
                // goes to ProfileActivity.
                if (account.getRecordId() == 0 || account.needUpdate()) {
                    account.setContext(context);
                    account.save();
                }
                Intent intent = new Intent(context, ProfileActivity.class);
                intent.putExtra("accountId", account.id);
                // NEW_TASK lets the start succeed from a context that is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("updated", true);
                context.startActivity(intent);
                break;
        }
        super.onClick(v);
    }
}
