/*
 * Builds a statistics list screen. It inflates the list layout, attaches an AccountsAdapter set to
 * statistics content for the given type and period, and starts the first load. Pull-to-refresh
 * calls the adapter's upload, and getView hands the inflated root to the caller.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.twitterizator.R;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;

/**
 * Pull-to-refresh list of account statistics for a given type and period.
 */
public class StatusChart {

	private View view;
	private AccountsAdapter adapter;
	private PullToRefreshListView listView;
	private Types type;
	private PeriodTypes period;
	private LayoutInflater inflater;
	private ViewGroup container;
	private Context context;

	public StatusChart(LayoutInflater inflater, ViewGroup container,
			Context context, String typeString, PeriodTypes period) {
		super();
		this.inflater = inflater;
		this.container = container;
		this.context = context;
		this.type = Types.get(typeString);
		this.period = period;

		// initView must run before initAdapter, which attaches the adapter to the list found
		// there.
		initView();
		bindView();
		initAdapter();
	}

	private void initView() {
		// The container only supplies layout parameters; the inflated view is not attached to it.
		view = inflater.inflate(R.layout.fragment_updates, container, false);
		listView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
	}

	private void bindView() {

	}

	private void initAdapter() {

		adapter = new AccountsAdapter(context);
		listView.setAdapter(adapter);
		adapter.setContentType(AccountsAdapter.ContentTypes.STAT);
		adapter.setType(type);
		adapter.setPeriod(period);
		adapter.setListView(listView);

		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				adapter.upload();
			}
		});

		// showLoading puts the loading row in place before the first request starts.
		adapter.showLoading();
		adapter.upload();
	}

	public View getView() {
		return view;
	}
}
