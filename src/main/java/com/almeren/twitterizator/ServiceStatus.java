package com.almeren.twitterizator;

import android.content.Intent;
import android.os.IBinder;

import com.almeren.models.TProfile;
import com.almeren.tasks.Statuses;
import com.almeren.types.TSystem;
import com.almeren.types.Types;

/**
 * Fetches retweets and mentions for each Twitter profile, one profile at a time through
 * nextIteration.
 */
public class ServiceStatus extends ServiceBase {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	protected void process(final TProfile profile) {
		// Only Twitter profiles have retweets and mentions; any other moves straight on.
		if(profile.system != TSystem.TWITTER) {
			nextIteration();
			return;
		}

		// Statuses builds its task without a listener, so no completion comes back. Both tasks are
		// queued on the Tasks worker and the walk moves on to the next profile at once.
		new Statuses(profile, getApplicationContext(), null).setType(Types.RETWEETS).execute();
		new Statuses(profile, getApplicationContext(), null).setType(Types.MENTIONS).execute();

		nextIteration();
	}
}
