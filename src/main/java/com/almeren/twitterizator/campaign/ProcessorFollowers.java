/*
 * Runs a follower-target campaign iteration, only while the campaign is PROCESSING. It does a
 * friendship check from index 0, then a friendship iteration, then collects stats and sends the
 * completion broadcast.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

public class ProcessorFollowers extends ProcessorFriendBase {

	public ProcessorFollowers(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);
	}

	@Override
	public void start() {
		super.start();
		if (campaign.getStatus().equals(CStatus.PROCESSING)) makeFriendshipCheckIteration(0);
	}

	@Override
	protected void makeFriendshipCheckComplete() {
		makeFriendshipIteration();
	}

	@Override
	protected boolean isAccountComplete(TAccount account) {
		// An account counts as done once it follows the profile.
		return account.isFollower;
	}

	@Override
	protected void makeFriendshipComplete() {
		getCampaignStat();
		super.finish();
	}
}
