/*
 * Tracks how long the app has been in use across sessions and, once the stored total reaches five
 * minutes, lets the caller show a four-choice rating dialog. onResume records a start time and
 * reloads the saved total from the default shared preferences. onPause adds the elapsed time and
 * saves it, so onResume must come first in each resume and pause pair. getReview checks the
 * threshold and visibility, and restarts the count when it answers true. showReview builds the
 * dialog from getItems through ReviewAdapter. Each row gets a listener from getOnClick that acts
 * on the choice, dismisses the dialog stored in the shared field and logs an analytics event.
 */
package com.almeren.twitterizator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almeren.utils.Preferences;

import java.util.ArrayList;
import java.util.Calendar;

@SuppressLint("InlinedApi")
public class Review {
	private Context context;
	
	private static final boolean isDebug = false;
	/**
	 * The threshold in milliseconds is 5*60*1000 = 300000. It is static, so the debug override in
	 * the constructor changes it for every instance.
	 */
	private static long timeLimitForReview = 5*60*1000; // 5 min

	private long startTime;
	/**
	 * Running total in milliseconds, mirrored to the preference timeSessionTotal. getReview reads
	 * this in-memory copy, not the stored value.
	 */
	private long timeSession = 0;
	
	private static Review self = null;

	public Review(Context context) {
		this.context = context;
		if(isDebug) timeLimitForReview = 1l*60*1000;
	};

	public static Review getInstance(Context context) {
		// Calls after the first ignore their context argument and return the instance built with
		// the first context.
		if(self == null) self = new Review(context);
		return self;
	}

	public void onResume() {
		startTime = Calendar.getInstance().getTimeInMillis();
		// Reloading here counts time saved by an earlier process run.
		timeSession = getTimeSession();
	}

	private long getTimeSession() {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("timeSessionTotal", 0);
	}
	private void setTimeSession(long value) {
		// commit writes synchronously, so the total is stored by the time onPause returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("timeSessionTotal", value).commit();
	}

	public void onPause() {
		long _time = Calendar.getInstance().getTimeInMillis();
		// For example, a stored 240000 plus a 90000 ms session gives 330000, which passes the
		// 300000 limit at the next getReview.
		timeSession += _time - startTime;
		setTimeSession(timeSession);
		System.out.println("review session lasts "+(int)timeSession/1000+" seconds");
	}

	public boolean isAvailable() {
		return (Distribution.isGoogle()) ? true : false;
	}

	public boolean isVisible() {
		return (isAvailable() && Preferences.getReviewVisible(context));
	}

	public boolean getReview() {
		// isVisible turns false for good once a choice calls setReviewVisible(false).
		boolean show = (timeSession >= timeLimitForReview && isVisible()) ? true : false;
		if(show) {
			// After a true answer the count restarts, so the dialog can come back only after
			// another five minutes of use.
			timeSession = 0;
			setTimeSession(timeSession);
		}
		return show;
	}

	public ArrayList<Item> getItems() {
		ArrayList<Item> items = new ArrayList<Item>();
		// These positions must match the cases in getOnClick and in getResId.
		items.add(new Item("I love it!", 0));
		items.add(new Item("Needs work", 1));
		items.add(new Item("Maybe later", 2));
		items.add(new Item("No thanks", 3));

		return items;
	}
	
	/**
	 * Row model: the shown text plus a position that picks both the icon and the click action.
	 */
	public static class Item {
		String description;
		String name;
		int resId;

		int position;

		public Item(String name, int position) {
			this.description = name;
			this.position = position;
		}

		public int getResId() {
			// A position outside 0 to 3 leaves resId as it was, which is 0 for a new Item.
			switch(position) {
			case 0:
				resId = R.drawable.ic_iloveit;
				break;
			case 1:
				resId = R.drawable.ic_needswork;
				break;
			case 2:
				resId = R.drawable.ic_maybelater;
				break;
			case 3:
				resId = R.drawable.ic_nothanks;
				break;
			}
			return resId;
		}
	}

	/**
	 * The holder is stored in the row's tag, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder {
		public TextView name;
		public ImageView icon;
	}

	private class ReviewAdapter extends BaseAdapter {

		ArrayList<Item> list;

		public ReviewAdapter(Context context, ArrayList<Item> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Item getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Item item = getItem(position);

			if(view == null) {
				ViewHolder holder = new ViewHolder();
				// Rows are inflated with the outer Review's context, not with the constructor
				// argument.
				view = LinearLayout.inflate(context, R.layout.review_item, null);
				holder.name = (TextView) view.findViewById(R.id.reviewText);
				holder.icon = (ImageView) view.findViewById(R.id.reviewImage);
				view.setTag(holder);
			}
			
			// The listener is set on every bind because a recycled row may last have shown another
			// position.
			view.setOnClickListener(getOnClick(position));

			ViewHolder _holder = (ViewHolder) view.getTag();
			_holder.name.setText(item.description);
			_holder.icon.setImageResource(item.getResId());

			return view;
		}
	}

	/**
	 * Set by showReview and read by the listeners to dismiss it. It holds only the latest dialog
	 * shown.
	 */
	private AlertDialog dialog;
	
	public void showReview(Activity activity) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.review, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		ReviewAdapter adapter = new ReviewAdapter(activity, getItems());
		listView.setAdapter(adapter);

		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT >= 14) 
			builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
		else
			builder = new AlertDialog.Builder(activity);
		
		// Back or an outside tap only logs an event and leaves visibility on, so the prompt can
		// return.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				FlurryWrapper.logEvent("Review_Back");
			}
		});
		builder.setView(view);
		builder.create();

		// The dialog returned by show is kept so the row listeners can dismiss it.
		dialog = builder.show();

		FlurryWrapper.logEvent("Review_Show");
	}

	/**
	 * Gives one listener per position from 0 to 3. Any other position gets null.
	 */
	public View.OnClickListener getOnClick(int position) {
		View.OnClickListener listener = null;

		switch(position) {

		case 0:
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Tries the store app's market URI first, and falls back to the web page
						// when no app can handle it.
						context.startActivity(new Intent(
								Intent.ACTION_VIEW, Uri.parse("market://details?id="
										+ context.getApplicationContext().getPackageName())));
					} catch (ActivityNotFoundException anfe) {
						context.startActivity(new Intent(
								Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
										+ context.getApplicationContext().getPackageName())));
					}
					Preferences.setReviewVisible(context, false);
					if(dialog != null) dialog.dismiss();
					FlurryWrapper.logEvent("Review_LoveIt");
				}
			};
			break;
		case 1: // сообщение
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dialog != null) dialog.dismiss();
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The rfc822 type limits the chooser to email apps. The address and subject
					// come from string resources.
					intent.setType("message/rfc822");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
							context.getResources().getString(R.string.back_email)});
					intent.putExtra(Intent.EXTRA_SUBJECT, 
							context.getResources().getString(R.string.review_email_title));
					context.startActivity(Intent.createChooser(intent, "Send mail..."));
					Preferences.setReviewVisible(context, false);
					FlurryWrapper.logEvent("Review_NeedWork");
				}
			};
			break;
		case 2: // попросить позднее
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Visibility stays on here, so getReview can offer the dialog again after the
					// next five minutes.
					if(dialog != null) dialog.dismiss();
					FlurryWrapper.logEvent("Review_MaybeLater");
				}
			};
			break;
		case 3: // отказаться
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setReviewVisible(context, false);
					if(dialog != null) dialog.dismiss();
					FlurryWrapper.logEvent("Review_NoThanks");
				}
			};
			break;
		}
		return listener;
		
	}
}
