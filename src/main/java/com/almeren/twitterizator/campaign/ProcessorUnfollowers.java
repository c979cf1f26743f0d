package com.almeren.twitterizator.campaign;

import android.content.Context;
import android.database.Cursor;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.types.Filters;

/**
 * This processor unfollows the accounts in its queue.
 * 
 * The queue is filled from the followers list.
 */
public class ProcessorUnfollowers extends ProcessorFriendBase {

	public ProcessorUnfollowers(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);
		// Every queued account that is still followed becomes an unfollow target, whatever its
		// follow-back or age, still under the daily cap.
		forceUnfollow = true;
	}

	@Override
	public void start() {
		CRequest[] requests = CRequest.findAll(profile, campaign);
		// The queue is filled only once, while the campaign has no requests.
		if (requests == null || requests.length == 0) {
			saveRequests();
		}

		if (campaign.getStatus().equals(CStatus.PROCESSING)) {
			// super.start fills accounts before the pass walks them.
			super.start();
			makeFriendshipCheckIteration(0);
		}
	}

	private void saveRequests() {
		Cursor cur = Twitterizator.db.getAccounts(profile, Filters.FOLLOWERS, campaign.getPlan(), 0L,
				"accounts._id ASC ", null, true);
		if (cur.moveToFirst()) {
			// Raises the plan so it is never below the number of queued followers.
			if (cur.getCount() > campaign.getPlan()) {
				campaign.setPlan(cur.getCount());
				campaign.save();
			}

			do {
				TAccount account = TAccount.getAccountById(profile, cur.getLong(cur
						.getColumnIndex("_id")));
				setRequest(null, account);
			} while (cur.moveToNext());
		}
		cur.close();
	}

	@Override
	protected void makeFriendshipCheckComplete() {
		// Only the stats are refreshed. No follow pass follows.
		getCampaignStat();
	}

	@Override
	protected boolean isAccountComplete(TAccount account) {
		// Complete once the account is no longer followed.
		return !account.isFriend;
	}

}
