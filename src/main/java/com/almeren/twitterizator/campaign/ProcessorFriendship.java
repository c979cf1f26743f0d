/*
 * Follow-back campaign: while processing, it first unfollows queued accounts that qualify, then
 * its check-complete hook starts new follows. An account is complete only when it is both friend
 * and follower.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

public class ProcessorFriendship extends ProcessorFriendBase {
	public ProcessorFriendship(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);
	}

	@Override
	public void start() {
		super.start();

		if (campaign.getStatus().equals(CStatus.PROCESSING)) {
			makeFriendshipCheckIteration(0);
		}
	}

	@Override
	public void getCampaignStat() {
		super.getCampaignStat();
	}

	@Override
	protected void makeFriendshipCheckComplete() {
		makeFriendshipIteration();
	}

	@Override
	protected boolean isAccountComplete(TAccount account) {
		return account.isFollower && account.isFriend;
	}
}
