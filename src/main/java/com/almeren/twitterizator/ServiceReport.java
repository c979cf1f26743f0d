/*
 * Builds a daily report. It sums the day's new and lost follower operations over every stored
 * profile and posts one notification with the totals, or a no-stats text when both are zero. It
 * then calls Utils.turnOnReportService to schedule the report again.
 */
package com.almeren.twitterizator;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.almeren.models.TProfile;
import com.almeren.types.TOperation;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Utils;

public class ServiceReport extends Service {

	private NotificationManager notificationManager;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.turnOnNotifications(this, 0);

		long countFollowers = 0;
		long countUnfollowers = 0;
		Cursor cursor = Twitterizator.db.getProfiles();
		// With a null cursor nothing is posted and the report is not scheduled again.
		if(cursor == null) return super.onStartCommand(intent, flags, startId);

		if(cursor.moveToFirst()) {

			do {
				TProfile profile = new TProfile(cursor.getLong(cursor.getColumnIndex("_id")));

				// Each row adds its counts, so the text gives the totals of all profiles.
				countFollowers += Twitterizator.db.getCountOperations(profile, TOperation.OperationTypes.NEW_FOLLOWER, PeriodTypes.DAY, -1, null);
				countUnfollowers += Twitterizator.db.getCountOperations(profile, TOperation.OperationTypes.LOST_FOLLOWER, PeriodTypes.DAY, -1, null);
			} while(cursor.moveToNext());
		}
		// The cursor is closed even when it had no rows.
		cursor.close();

		String text = getResources().getString(R.string.report_status);
		// Fills the X1 and X2 placeholders in report_status. For example, 3 and 1 give the new and
		// lost counts.
		text = text.replace("X1", String.valueOf(countFollowers));
		text = text.replace("X2", String.valueOf(countUnfollowers));

		Intent activityIntent = new Intent(getApplicationContext(), FrontPageActivity.class);
		// If both counts are 0, generic text is shown and FrontPageActivity receives the
		// help_find_new_friends flag.
		if(countFollowers == 0 && countUnfollowers == 0) {
			text = getResources().getString(R.string.no_any_stats_report);
			activityIntent.putExtra("help_find_new_friends", true);
		}

		// FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so the help flag
		// matches the current report.
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification.Builder(getApplicationContext())
		.setSmallIcon(R.drawable.ic_launcher)
		.setTicker(getResources().getString(R.string.app_name))
		.setContentTitle(getResources().getString(R.string.notify_daily))
		.setContentText(text)
		.setContentIntent(pendingIntent).getNotification();
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 replaces the previous report. ServiceAccounts' pre-API 16 notification uses the
		// same id.
		notificationManager.notify(1, notification);

		// The next report is scheduled only after this one is posted.
		Utils.turnOnReportService(this);
		return super.onStartCommand(intent, flags, startId);
	}
}
