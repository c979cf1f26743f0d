/*
 * Lists the friends or followers of one account, given by the accountId and type extras, in a
 * pull-to-refresh list backed by a UsersAdapter. The title joins the screen_name extra with the
 * list kind, and the adapter loads once on creation and again on each pull.
 */
package com.almeren.twitterizator;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.adapters.UsersAdapter;
import com.almeren.types.Types;

public class ListUsersActivity extends BaseActivity {
	private UsersAdapter adapter;
	private PullToRefreshListView pullToRefreshView;
	private Types type;
	private long accountId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listusers);
		// This is -1 when the extra is missing.
		accountId = getIntent().getLongExtra("accountId", -1);
		// Only an exact FRIENDS string selects friends; any other value, or a missing one, gives
		// followers.
		boolean isFriends = Types.FRIENDS.toString().equals(getIntent().getStringExtra("type"));
		type = isFriends ? Types.FRIENDS : Types.FOLLOWERS;

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		String pageTitle = getIntent().getStringExtra("screen_name") + ": " + (type == Types.FRIENDS ? getResources().getString(R.string.friends) : getResources().getString(R.string.followers));
		getSupportActionBar().setTitle(pageTitle);
		// Standard mode drops the navigation list that the other screens use.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		initAdapter();
		adView = TAdView.instance(this);
	}

	/**
	 * Type and account id are set before the first upload so it fetches the right list.
	 */
	private void initAdapter() {
		adapter = new UsersAdapter(this);
		adapter.setType(type);
		adapter.setAccountId(accountId);
		pullToRefreshView.setAdapter(adapter);
		adapter.setListView(pullToRefreshView);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				adapter.upload();
			}
		});
		adapter.showLoading();
		adapter.upload();
	}
}
