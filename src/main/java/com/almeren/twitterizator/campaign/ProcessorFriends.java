/*
 * A follow campaign that refreshes its stats and, while processing, starts follow iterations; an
 * account counts as complete once it is followed.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;

public class ProcessorFriends extends ProcessorFriendBase {
	public ProcessorFriends(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);
	}

	@Override
	public void start() {
		super.start();

		if (campaign.getStatus().equals(CStatus.PROCESSING)) {
			makeFriendshipIteration();
		}
	}

	@Override
	protected boolean isAccountComplete(TAccount account) {
		return account.isFriend;
	}
}
