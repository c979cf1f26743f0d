/*
 * Runs the profile walk from ServiceBase. For each Twitter profile it fetches updates and then
 * runs a mutualism check that may auto-unfollow, and only then moves to the next profile. When the
 * walk reaches its end and the last fetched update info holds changes, one notification is posted.
 * onStartCommand records the last-update time before the base class starts the walk.
 */
package com.almeren.twitterizator;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.IBinder;

import com.almeren.models.TProfile;
import com.almeren.models.UpdatesInfo;
import com.almeren.tasks.CheckMutualism;
import com.almeren.tasks.GetUpdates;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.types.TSystem;
import com.almeren.utils.Preferences;

import java.util.ArrayList;

public class ServiceAccounts extends ServiceBase {

	// vars for notifications
	private UpdatesInfo info;

	/**
	 * Filled by getNotifications before notificationJB or notificationOld reads them.
	 */
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	private Resources resources;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This must come before super, because the base onStartCommand starts processing at once.
		Updates.updateLastTs(getApplicationContext());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void process(final TProfile profile) {
		// Only Twitter profiles are processed; any other moves on to the next profile.
		if(profile.system != TSystem.TWITTER) {
			nextIteration();
			return;
		}

		// CheckMutualism starts only from GetUpdates' onComplete, and nextIteration only from
		// CheckMutualism's onComplete, so profiles are handled one at a time.
		new GetUpdates(profile, getApplicationContext(), new Tasks.OnCompleteListener<TaskResult>() {
			@Override
			public void onComplete(TaskResult result) {
				// Each profile overwrites info, so the notification decision uses the last
				// processed profile's result.
				info = result.updatesInfo;

				boolean auto = Preferences.getAutoIfNotFollowedUnfollow(getApplicationContext());
				new CheckMutualism(profile, getApplicationContext(), new Tasks.OnCompleteListener<Void>() {
					@Override
					public void onComplete(Void result) {
						// nextIteration returns false only once the walk has passed the final
						// profile. The && means hasChangesNotMine is checked only then.
						if(!nextIteration() && info.hasChangesNotMine()) getNotifications();
					}

					@Override
					public void onCancel() {
						// do nothing
					}
				}).setAutoUnfollow(auto).execute();
			}

			@Override
			public void onCancel() {
				// do nothing
			}
		}).execute();
	}

	@SuppressWarnings("deprecation")
	private void getNotifications() {
		if(!Preferences.showNotifications(this)) return;

		resources = getApplicationContext().getResources();

		Intent intent = new Intent(getApplicationContext(), FrontPageActivity.class);
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 4.1 (API 16) and later get an inbox-style notification with detail lines. Older
		// versions get a title-only one.
		if(Build.VERSION.SDK_INT >= 16) {
			notificationJB();
		} else {
			notificationOld();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void notificationJB() {
		Notification.InboxStyle style  = new Notification.InboxStyle().setBigContentTitle(resources.getString(R.string.notify_title));
		int id  = 0;
		ArrayList<TProfile> profiles = info.getProfiles();
		if(profiles != null && profiles.size() > 0) {
			StringBuilder builder = new StringBuilder(resources.getString(R.string.notify_profiles_update));
			for(int i = 0; i < profiles.size(); i++) {
				TProfile _profile = profiles.get(i);
				if(i > 0) builder.append(", ");
				// id ends as the last listed profile's id. The int cast keeps its low 32 bits, and
				// id stays 0 when no profiles are listed.
				id = (int) _profile.id;
				builder.append("@"+_profile.screenName);
			}
			style.addLine(builder.toString());
		}

		if(info.getNewFollowers() > 0) style .addLine( resources.getString(R.string.notify_new_followers)
				+ info.getNewFollowersAccounts());
		if(info.getLostFollowers() > 0) style .addLine( resources.getString(R.string.notify_lost_followers)
				+ info.getLostFollowersAccounts());

		if(info.summaryFollowersChanges() > 0) {
			// For example, a summary of 7 gives "+7 " followed by the "more" string.
			style .setSummaryText("+"+info.summaryFollowersChanges() +" "+resources.getString(R.string.more));
		}

		Notification notification  = new Notification.Builder(getApplicationContext())
		.setContentTitle(resources.getString(R.string.notify_title))
		.setContentText(resources.getString(R.string.notify_title))
		.setSmallIcon(R.drawable.ic_launcher)
		.setStyle(style )
		.setContentIntent(pendingIntent).build();

		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_LIGHTS;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		// The notification is built either way but posted only when a follower count is positive.
		if(info.summaryFollowersChanges() > 0
				|| info.getNewFollowers() > 0 
				|| info.getLostFollowers() > 0)
			notificationManager.notify(id, notification);
	}

	private void notificationOld() {
		Notification notification = new Notification.Builder(getApplicationContext())
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker(resources.getString(R.string.notify_title))
		.setContentTitle(resources.getString(R.string.notify_title))
		.setContentText(resources.getString(R.string.notify_title))
		.setContentIntent(pendingIntent).getNotification();
		// The fixed id 1 makes each new notification replace the previous one. ServiceReport posts
		// with the same id.
		int id  = 1;

		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(id, notification);
	}

}
