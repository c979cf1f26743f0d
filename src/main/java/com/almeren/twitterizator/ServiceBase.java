/*
 * Base service that walks the stored profiles one at a time. onStartCommand loads the profile rows
 * into an array indexed by cursor position, then calls nextIteration. That call advances
 * currentPosition and hands the profile to process, which subclasses override. Each override must
 * call nextIteration again when its work ends. Past the last slot, a broadcast carrying the
 * service's simple class name marks completion.
 */
package com.almeren.twitterizator;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.almeren.models.TProfile;
import com.almeren.utils.Utils;

public class ServiceBase extends Service {
	/**
	 * Its length equals the row count. Slots of disabled profiles, or of ids not above 0, stay
	 * null.
	 */
	protected TProfile[] profiles;
	/**
	 * -1 so that the first nextIteration moves to slot 0. Each start of a walk sets it back.
	 */
	protected int currentPosition = -1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initNext();
		
		Cursor cursor = Twitterizator.db.getProfiles();
		// With a null cursor or no rows there is no walk and no broadcast, and profiles keeps its
		// earlier value.
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				profiles = new TProfile[cursor.getCount()];

				do {
					TProfile profile = new TProfile(cursor.getLong(cursor.getColumnIndex("_id")));
					if(profile.id > 0 && profile.enabled) {
						// The slot index is the cursor position, so the array keeps row order.
						profiles[cursor.getPosition()] = profile;
					}
				} while(cursor.moveToNext());
				cursor.close();
				cursor = null;

				// execute tasks, step by step, from first to last
				currentPosition = -1;
				nextIteration();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns true once process has started for a profile, and false when the end is reached. With
	 * slots [p, null, q], the call after p lands on null, recurses and starts q.
	 */
	protected boolean nextIteration() {
		boolean next = true;

		currentPosition++;
		if(currentPosition == profiles.length) {
			// seems all done

			Intent broadcastIntent = new Intent(getString(R.string.broadcast_service_complete));
			broadcastIntent.putExtra("serviceName", getClass().getSimpleName());
			sendBroadcast(broadcastIntent);
			
			next = false;
		} else {
			TProfile profile = profiles[currentPosition];
			// slots of disabled or invalid profiles stay empty
			if(profile == null) return nextIteration();
			process(profile);
		}

		return next;
	}

	protected void process(TProfile profile) {
		// override this
	}

	protected void initNext() {
		Utils.turnOnNotifications(this, 0);
	}

	/**
	 * Matches the running services against the class name.
	 */
	protected boolean isMyServiceRunning(Class<?> cl) {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (cl.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
