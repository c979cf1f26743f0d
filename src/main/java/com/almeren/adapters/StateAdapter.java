/*
 * Base list adapter for rows that are either loading or normal, fed by paged requests. getView
 * asks getItemViewType for the state, has newView build the row and bindView fill it; subclasses
 * override these along with getCount and getItem. upload runs onUpload only while isLoading is
 * false. notifyDataSetChanged clears that flag, so each refresh of the list lets the next request
 * start. Subclasses use the pull-to-refresh view given through setListView to end or disable
 * paging.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class StateAdapter extends BaseAdapter {

	/**
	 * The types are 0, 1 and 2, but getItemViewType returns only the first two, matching
	 * getViewTypeCount.
	 */
	protected int STATE_LOADING = 0;
	protected int STATE_NORMAL = STATE_LOADING + 1;
	protected int STATE_EMPTY = STATE_NORMAL + 1;
	protected PullToRefreshListView pullToRefreshView;
	protected boolean firstLoad = true;
	protected boolean isLoading = false;
	protected Context context;

	public StateAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		// The whole list shares one type: every row is a loading row until firstLoad is cleared.
		return firstLoad ? STATE_LOADING : STATE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// convertView is passed only to newView; bindView gets whatever newView returns.
		return bindView(position, type,
				newView(type, convertView, parent), parent);
	}

	protected View bindView(int position, int type, View convertView,
			ViewGroup parent) {
		return convertView;
	}

	protected View newView(int type, View convertView, ViewGroup parent) {
		return convertView;
	}

	public void upload() {
		if (!isLoading) {
			isLoading = true;
			onUpload();
		}
	}

	public void onUpload() {

	}

	public void refresh() {
	}

	public void showLoading() {

	}

	public Context getContext() {
		return context;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The subclasses' showLoading sets isLoading and then calls this, so an upload right after
		// showLoading still starts.
		isLoading = false;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public void setListView(PullToRefreshListView pullToRefreshView) {
		this.pullToRefreshView = pullToRefreshView;
	}

	/**
	 * There is one listener per adapter, so its gesture state is shared by every view it is
	 * attached to.
	 */
	public View.OnTouchListener accountOnTouchListener = new View.OnTouchListener() {

		private boolean isFlipped;
		private float downXValue;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				// Set the X position
				downXValue = event.getX();
				break;

			case MotionEvent.ACTION_CANCEL:
				isFlipped = false;
				break;

			case MotionEvent.ACTION_UP:

				if (isFlipped) {
					isFlipped = false;
					v.setPressed(false);
					// Consuming the release after a flip keeps it from turning into a click.
					return true;
				}

				break;

			case MotionEvent.ACTION_MOVE:

				// Get orientation of motion -- swipe left or right?
				float currentX = event.getX();

				// Movement must exceed 100 px. A press at 50 that moves past 150 flips to
				// FLIPPER_ANIMATION_RIGHT, and moving more than 100 px to the left flips to
				// FLIPPER_ANIMATION_LEFT.
				if (!isFlipped && downXValue < currentX - 100) {

					isFlipped = true;

					// Cancel any click events
					v.setPressed(false);
					v.cancelLongPress();

					// The touched view's tag must be a BaseHolder.
					BaseHolder holder = (BaseHolder) v.getTag();
					holder.setFlipperNext(BaseHolder.FLIPPER_ANIMATION_RIGHT);
					return true;

				} else if (!isFlipped && downXValue > currentX + 100) {

					isFlipped = true;

					// Cancel any click events
					v.setPressed(false);
					v.cancelLongPress();

					BaseHolder holder = (BaseHolder) v.getTag();
					holder.setFlipperNext(BaseHolder.FLIPPER_ANIMATION_LEFT);
					return true;
				}

				break;
			}

			return false;
		}
	};
}
