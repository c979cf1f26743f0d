/*
 * Runs as a scheduled service that picks one random campaign in PROCESSING state for the profile
 * and runs a single iteration of it. It then marks the profile's last campaign start. initNext
 * schedules the next run 10 to 39 minutes ahead.
 */
package com.almeren.twitterizator.campaign;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.ServiceBase;
import com.almeren.utils.Utils;

public class CampaignService extends ServiceBase {
	private Campaign[] campaigns;

	@Override
	protected void process(TProfile profile) {
		// we'll execute random processing state campaign
		campaigns = Campaign.getCampaigns(profile, CStatus.PROCESSING, null);

		if (campaigns == null || campaigns.length == 0) return;
		// Uniform pick: with 4 campaigns, random values from 0.0 up to 0.25 give index 0.
		int key = (int)(Math.random() * campaigns.length);
		Campaign campaign = campaigns[key];
		if (campaign != null) if (campaign.getStatus() != null) if (campaign.getStatus().equals(CStatus.PROCESSING)) {
			campaign.startIteration(this, profile);
			nextIteration();
		}

		// Reached whenever at least one campaign was loaded, even if the picked one ran no
		// iteration.
		Campaign.setLastCampaignStarted(this, profile);
	}

	// planning next iteration
	@Override
	protected void initNext() {
		// For example, a random value of 0.5 gives 15 + 10 = 25 minutes.
		long interval = 1000 * 60 * ((int)(Math.random() * 30) + 10);
		long shedule = System.currentTimeMillis() + interval;
		Utils.turnOnNotification(this, CampaignService.class, 0, shedule, false);
	}
}
