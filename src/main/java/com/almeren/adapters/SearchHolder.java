/*
 * Shows one tweet with its author and lets the user follow or unfollow that author or open the
 * profile. bindView resolves the author to a stored TAccount, or one filled from the tweet's user,
 * then expands links in the text and sets the relation text and the button. The button runs a
 * Friendship task whose callback swaps in the returned account and redraws. The account area opens
 * ProfileActivity with the account id and the search query. Both click paths use the account and
 * search that bindView stored.
 */
package com.almeren.adapters;

import android.content.Intent;
import android.graphics.Color;
import android.text.method.LinkMovementMethod;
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
import com.almeren.twitterizator.MyClickableSpan;
import com.almeren.twitterizator.ProfileActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.TSearch;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;

public class SearchHolder extends BaseHolder {

	private ImageView avatar;
	private TextView login;
	private TextView name;
	private TextView status;
	private TextView date;
	private LinearLayout accountLayout;
	private TextView countFollowers;
	private TextView countFriends;
	private TextView info;
	/**
	 * Replaced by the task's result after a follow change, so later clicks act on the updated
	 * relation.
	 */
	private TAccount account;
	private Button operationButton;
	private ProgressBar operationProgressbar;
	private TSearch search;

	public SearchHolder(SearchAdapter adapter) {
		context = adapter.context;
		initView();
	}

	@Override
	public void initView() {

		view = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.list_search_item, null);

		super.initView();

		operationButton = (Button) view.findViewById(R.id.operationButton);
		operationProgressbar = (ProgressBar) view
				.findViewById(R.id.operationProgressbar);
		accountLayout = (LinearLayout) view.findViewById(R.id.accountLayout);
		info = (TextView) view.findViewById(R.id.info);
		avatar = (ImageView) view.findViewById(R.id.avatar);
		login = (TextView) view.findViewById(R.id.login);
		name = (TextView) view.findViewById(R.id.name);
		status = (TextView) view.findViewById(R.id.status);
		date = (TextView) view.findViewById(R.id.date);
		countFriends = (TextView) view.findViewById(R.id.countFriends);
		countFollowers = (TextView) view.findViewById(R.id.countFollowers);

		status.setMovementMethod(LinkMovementMethod.getInstance());
		// The holder itself listens to both areas; onClick tells them apart by view id.
		accountLayout.setOnClickListener(this);
		operationButton.setOnClickListener(this);
		countFriends.clearComposingText();
		countFollowers.clearComposingText();

		// With a preferred size of 14, every text is 14 dip except the date, which ends at 12.
		int fontSize = Preferences.getFontSize(context);
		info.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		login.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		status.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		countFollowers.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		countFriends.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		fontSize -= 2;
		date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		view.setTag(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.operationButton:

			// An account whose record id is 0 is given the context and saved before the task runs.
			if (account.getRecordId() == 0) {
				account.setContext(context);
				account.save();
			}

			// The spinner replaces the button until the callback restores both, whatever the
			// result.
			operationProgressbar.setVisibility(View.VISIBLE);
			operationButton.setVisibility(View.GONE);

			new Friendship(Twitterizator.profile, context,
					new Tasks.OnCompleteListener<TaskResult>() {
						@Override
						public void onComplete(TaskResult result) {

							TAccount accountChanged = result.account;
							String error = result.error;

							// An error shows a toast and saves no relation. The account from the
							// result is still adopted below.
							if (error != null) {
								Toast.makeText(context, error, Toast.LENGTH_LONG)
										.show();
							}

							// result.account must not be null, since its flags are read right
							// after.
							account = accountChanged;
							operationProgressbar.setVisibility(View.GONE);
							operationButton.setVisibility(View.VISIBLE);
							changeFollowButtonState(account.isFollower);
							bindFriendshipData();
							// Relations are stored only when the task reported no error.
							if (error == null) search.saveRelations(accountChanged);
						}

						@Override
						public void onCancel() {

						}
					}).setAccount(account).execute();

			break;

		case R.id.accountLayout:

			// Unlike the button path, the account is also saved here when needUpdate returns true.
			if (account.getRecordId() == 0 || account.needUpdate()) {
				account.setContext(context);
				account.save();
			}

			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra("accountId", account.id);
			intent.putExtra("search", search.getQuery());
			// FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
			// Activity, where Android otherwise throws.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("updated", true);
			context.startActivity(intent);

			break;

		}

		// Runs for every click, after either case above.
		super.onClick(view);
	}

	/**
	 * The look comes from account.isFriend: a friend gets the blue unfollow button with white
	 * text, anyone else the grey follow button with black text.
	 */
	private void changeFollowButtonState(boolean result) {

		if (account.isFriend) {
			operationButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_blue));
			operationButton
					.setText(context.getString(R.string.unfollow_btn));
			operationButton.setTextColor(Color.parseColor("#ffffff"));
		} else {
			operationButton.setBackgroundDrawable(context.getResources()
					.getDrawable(R.drawable.btn_grey));
			operationButton.setText(context.getString(R.string.follow_btn));
			operationButton.setTextColor(Color.parseColor("#000000"));
		}
	}

	/**
	 * Mutual relation shows its text without a date. A one-way relation appends the relation date.
	 * With neither flag set, the info text is cleared.
	 */
	private void bindFriendshipData() {

		info.clearComposingText();
		boolean showRelationsDate = true;
		// infoText stays 0 when neither flag is set; resource ids are positive, so 0 means no
		// text.
		int infoText = 0;

		if (account.isFollower && account.isFriend) {
			infoText = R.string.info_about_friendship;
			showRelationsDate = false;
		}

		if (account.isFriend && !account.isFollower) {
			infoText = R.string.info_about_friend;
		}

		if (!account.isFriend && account.isFollower) {
			infoText = R.string.info_about_follow;
		}

		if (infoText > 0) {

			String result = context.getString(infoText);
			// A friend who does not follow back gets the info_about_friend string, a space and the
			// relation date.
			if (showRelationsDate)
				result += " " + account.getRelationDate();

			info.setText(result);
		} else info.setText("");
	}

	public void bindView(Status tStatus, TSearch search) {
		this.search = search;
		// The stored account for the current profile and the tweet's user id is preferred;
		// otherwise a new one is created.
		account = TAccount.getAccount(Twitterizator.profile, tStatus.getUser()
				.getId());
		if (account == null) {
			account = new TAccount();
		}

		// Accounts without a screen_name are filled from the tweet's user data.
		if (account.screen_name == null) {
			account = TAccount.fillAccount(account,
					Twitterizator.profile, tStatus.getUser());
		}

		countFollowers.setText(String.valueOf(account.countFollowers));
		countFriends.setText(String.valueOf(account.countFriends));

		String text = tStatus.getText();

		// Each shortened link in the text, media links included, is replaced by its expanded form
		// before spans are built.
		for (URLEntity m : tStatus.getURLEntities()) {
			text = text.replace(m.getURL(), m.getExpandedURL());
		}

		for (MediaEntity m : tStatus.getMediaEntities()) {
			text = text.replace(m.getURL(), m.getExpandedURL());
		}

		// The LinkMovementMethod set in initView makes these spans clickable.
		status.setText(MyClickableSpan.getSpanned(context, text));

		ImageLoader.getInstance().displayImage(account.getAvatar(), avatar,
				Twitterizator.imageOptions);

		login.setText(account.getLogin());
		name.setText(account.name);
		date.setText(Utils
				.getDateTimeString(context, tStatus.getCreatedAt()));

		bindFriendshipData();
		changeFollowButtonState(account.isFriend);
	}
}
