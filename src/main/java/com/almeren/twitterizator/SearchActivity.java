/*
 * Shows Twitter search results for the intent extra "query" in a pull-to-refresh list. onCreate
 * builds a TSearch for the current profile and first loads the "mixed" result type. The options
 * submenu then switches to user results through SearchUsersAdapter, or to other tweet result types
 * through a fresh SearchAdapter. Each switch rewires the same list view, whose pull calls upload
 * on the adapter that is current.
 */
package com.almeren.twitterizator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.adapters.SearchAdapter;
import com.almeren.adapters.SearchUsersAdapter;

@SuppressLint("InlinedApi")
public class SearchActivity extends BaseActivity {

	private PullToRefreshListView pullToRefreshView;
	private SearchAdapter searchAdapter;
	private SearchUsersAdapter searchUsersAdapter;

	/**
	 * Holds the profile and query. Every SearchAdapter built by initAdapter reuses it.
	 */
	private TSearch search;

	/**
	 * Kept so onMenuItemSelected can retitle the submenu to the chosen sort.
	 */
	private Menu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);

		// An empty query is refused: the screen closes without searching.
		String query = getIntent().getStringExtra("query");
		if(query == null || query.length() == 0) {
			Toast.makeText(SearchActivity.this, 
					getResources().getString(R.string.empty_search_query), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		// Takes the profile that is current when the screen opens.
		search = new TSearch(Twitterizator.profile, query);

		pullToRefreshView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);

		getSupportActionBar().setTitle(getResources().getString(R.string.you_searching)
					+": "+query);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		initAdapter("mixed");
		
		adView = TAdView.instance(this);
	}

	/**
	 * Each call replaces the adapter. The refresh listener reads the searchAdapter field, so a
	 * pull always loads into the adapter that is current.
	 */
	private void initAdapter(String resultType) {
		searchAdapter = new SearchAdapter(this);
		searchAdapter.setSearch(search);
		pullToRefreshView.setAdapter(searchAdapter);
		// Paging starts again, whatever the previous adapter's last page turned off.
		pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		searchAdapter.setListView(pullToRefreshView);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				searchAdapter.upload();
			}
		});
		// The type is set before the first upload, so the first page already uses it.
		searchAdapter.setResultType(resultType);

		searchAdapter.showLoading();
		searchAdapter.upload();
	}

	/**
	 * The users search takes only the query string from TSearch.
	 */
	private void initUsersAdapter() {
		searchUsersAdapter = new SearchUsersAdapter(this);
		searchUsersAdapter.setQuery(search.getQuery());
		pullToRefreshView.setAdapter(searchUsersAdapter);
		pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		searchUsersAdapter.setListView(pullToRefreshView);
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				searchUsersAdapter.upload();
			}
		});

		searchUsersAdapter.showLoading();
		searchUsersAdapter.upload();
	}

	//  === OPTIONS MENU

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		SubMenu sub = menu.addSubMenu(getResources().getString(R.string.search_sort_popular));
		// Item ids 1, 2 and 3 are the ids onMenuItemSelected switches on.
		sub.add(1, 1, 0, getResources().getString(R.string.search_sort_users));
		sub.add(2, 2, 0, getResources().getString(R.string.search_sort_recent));
		sub.add(3, 3, 0, getResources().getString(R.string.search_sort_popular));
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The submenu's own item has id 0 because addSubMenu was called without an id, so tapping
		// it only opens the submenu.
		if(item.getItemId() == 0) return false;

		searchAdapter = null;
		String resultType = null;
		int menuTitle = -1;

		switch(item.getItemId()) {

		case 1:
			menuTitle = R.string.search_sort_users;
			resultType = "users";
			break;
		case 2:
			menuTitle = R.string.search_sort_recent;
			resultType = "recent";
			break;
		case 3:
			menuTitle = R.string.search_sort_popular;
			resultType = "popular";
			break;
		// Home opens the front page and closes this screen. resultType stays null here, so no
		// adapter is built.
		case android.R.id.home:
			startActivity(new Intent(this, FrontPageActivity.class));
			finish();
			break;
		// Any other id loads the "timeline" result type.
		default:
			resultType = "timeline";
			break;
		}
		
		// Only the three sort items set menuTitle to a resource id, so only they retitle the
		// submenu.
		if(menuTitle > 0)
			menu.getItem(0).setTitle(menuTitle);
		
		// Id 1 also set resultType to "users", but it goes to the users adapter instead of
		// initAdapter.
		if(item.getItemId() == 1) {
			initUsersAdapter();
		} else if(resultType != null) {
			initAdapter(resultType);
		}

		return true;
	}
}
