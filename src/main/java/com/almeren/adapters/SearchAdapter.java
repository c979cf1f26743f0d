/*
 * Pages tweet search results into a pull-to-refresh list. showLoading resets to a single null row,
 * which draws as the loading layout while firstLoad holds. upload starts a Search task with the
 * stored query, result type and maxId. Its callback replaces the list on the first page, appends
 * on later pages, and turns paging off on an error or an empty page.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.almeren.tasks.Search;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.TSearch;

import java.util.ArrayList;

import twitter4j.Status;

public class SearchAdapter extends StateAdapter {

	private ArrayList<Status> list = new ArrayList<Status>();
	private TSearch search;
	/**
	 * Copied from every result, error or not, and sent with the next request.
	 */
	private long maxId;
	/**
	 * While true, every row is drawn with the empty layout whatever its type.
	 */
	private boolean empty = false;
	private String resultType = "popular";

	public SearchAdapter(Context context) {
		super(context);
	}

	public void setSearch(TSearch search) {
		this.search = search;
	}

	@Override
	public void showLoading() {
		isLoading = true;
		firstLoad = true;
		list.clear();
		list.add(null);
		// Reset so the next request does not carry the previous search's maxId or empty mark.
		maxId = 0;
		empty = false;
		notifyDataSetChanged();
	}

	@Override
	public void upload() {
		// super.upload sets isLoading and calls onUpload, which does nothing here, so the request
		// below runs. notifyDataSetChanged in the callback clears isLoading again.
		if (isLoading) return;
		super.upload();

		new Search(context, new Tasks.OnCompleteListener<TaskResult>() {

			@Override
			public void onComplete(TaskResult result) {

				ArrayList<Status> statusResponseList = result.list;
				String error = result.error;

				maxId = result.maxId;

				// On error, paging is turned off and the list is left unchanged. Only a failed
				// first page switches to the empty layout.
				if (error != null) {
					pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
					Toast.makeText(context, error, Toast.LENGTH_LONG).show();
					empty = firstLoad;
					notifyDataSetChanged();
				} else {

					// On an empty first page the list still holds the single null from
					// showLoading, so one row is drawn and empty turns it into the empty layout.
					if (statusResponseList.size() == 0) {

						if (firstLoad) {
							statusResponseList.add(null);
							empty = true;
						}

						pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
					} else if (firstLoad) {
						// The response list replaces the one holding the placeholder, so the null
						// row disappears.
						list = statusResponseList;
					} else {
						list.addAll(statusResponseList);
					}

					notifyDataSetChanged();
					pullToRefreshView.onRefreshComplete();
					firstLoad = false;
				}

			}

			@Override
			public void onCancel() {

			}
		}).setSearch(search).setMaxId(maxId).setResultType(resultType).execute();
	}

	@Override
	protected View newView(int type, View convertView, ViewGroup parent) {
		// A new row is inflated on every call; convertView is not reused.
		View view;
		if (type == STATE_LOADING) {
			view = LayoutInflater.from(context).inflate(
					R.layout.list_account_loading, null);
		} else {
			SearchHolder holder = new SearchHolder(this);
			view = holder.getNewView();
		}

		return view;
	}

	@Override
	protected View bindView(int position, int type, View convertView,
			ViewGroup parent) {

		if (empty) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.list_account_empty, null);
		} else if (type == STATE_NORMAL) {
			SearchHolder holder = (SearchHolder) convertView.getTag();
			holder.bindView(getItem(position), search);
		}

		return convertView;
	}

	@Override
	public Status getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}
}
