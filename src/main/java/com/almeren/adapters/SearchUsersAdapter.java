/*
 * Pages user search results into a pull-to-refresh list of account rows. showLoading resets to one
 * null row shown as loading. upload guards on isLoading and calls onUpload, which sends the query
 * and current page to a SearchUsers task. The callback replaces or appends accounts and advances
 * the page. It switches to the empty layout when nothing was found and stops paging once a batch
 * comes back short.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.almeren.models.TAccount;
import com.almeren.tasks.SearchUsers;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Preferences;

import java.util.ArrayList;

public class SearchUsersAdapter extends StateAdapter {

	private ArrayList<TAccount> list = new ArrayList<TAccount>();
	private ArrayList<Long> ids;
	/**
	 * Starts at 1 and goes up after every completed request, error or not.
	 */
	private int page = 1;
	private String query;
	private boolean empty;
	/**
	 * Read once, when the adapter is created.
	 */
	private int limit;

	public SearchUsersAdapter(Context context) {
		super(context);
		this.limit = Preferences.getLimit(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public TAccount getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position itself serves as the id.
		return position;
	}

	@Override
	public void showLoading() {
		isLoading = true;
		firstLoad = true;
		empty = false;
		list.clear();
		list.add(null);
		notifyDataSetChanged();
	}

	@Override
	public void upload() {
		if (!isLoading) {
			isLoading = true;
			onUpload();
		}
	}

	@Override
	public void onUpload() {

		new SearchUsers(Twitterizator.profile, context,
				new Tasks.OnCompleteListener<TaskResult>() {

					@Override
					public void onComplete(TaskResult result) {

						ArrayList<TAccount> accounts = result.accounts;
						String error = result.error;

						if (firstLoad) {
							// The first batch replaces the list holding the loading placeholder.
							list = accounts;
						} else {
							list.addAll(accounts);
						}

						firstLoad = false;
						page++;

						// This happens only when the first batch was empty; a null row is added so
						// one empty row is drawn.
						if (list.size() == 0) {
							list.add(null);
							empty = true;
						}

						// A batch shorter than the limit stops paging. With limit 20, a batch of
						// 20 keeps pull-to-refresh on.
						if (accounts.size() < limit) {
							pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
						}

						notifyDataSetChanged();
						pullToRefreshView.onRefreshComplete();

						// The toast comes after the list update, so the result's accounts are
						// merged even when an error is reported.
						if (error != null) {
							Toast.makeText(context, error, Toast.LENGTH_LONG)
									.show();
						}
					}

					@Override
					public void onCancel() {

					}
				}).setPage(page).setQuery(query).execute();
	}

	@Override
	protected View bindView(int position, int type, View convertView,
			ViewGroup parent) {

		if (type == STATE_NORMAL && !empty) {
			AccountHolder holder = (AccountHolder) convertView.getTag();
			holder.bindView(getItem(position));
		}

		return convertView;
	}

	@Override
	protected View newView(int type, View convertView, ViewGroup parent) {

		View view;
		// empty is checked first, so every row becomes the empty layout, and bindView then skips
		// binding.
		if (empty) {
			view = LayoutInflater.from(context).inflate(
					R.layout.list_account_empty, null);
		} else if (type == STATE_LOADING) {
			view = LayoutInflater.from(context).inflate(
					R.layout.list_account_loading, null);
		} else {
			AccountHolder holder = new AccountHolder(this);
			view = holder.getNewView();
		}

		return view;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
