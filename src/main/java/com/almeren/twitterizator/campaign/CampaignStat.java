/*
 * Holds one profile's campaign totals read from Twitterizator.db. The getters return zero until
 * init() has run, and they only change when init() runs again. Remaining is derived rather than
 * read.
 */
package com.almeren.twitterizator.campaign;

import android.database.Cursor;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

public class CampaignStat {
	private int plan = 0, complete = 0, creating = 0, remaining = 0, canceled = 0;

	// target profile of statistic
	private TProfile profile;

	public CampaignStat(TProfile profile) {
		this.profile = profile;
	}

	// get plan, complete, creating, canceled and remaining
	public void init() {
		plan = Twitterizator.db.sumCampaignPlan(profile, null);
		creating = Twitterizator.db.sumCampaignPlan(profile, CStatus.CREATED);
		canceled = Twitterizator.db.sumCampaigns(profile, CStatus.CANCELED);
		complete = Twitterizator.db.sumCampaigns(profile, null);
		// Completed is summed with a null status filter, while canceled is summed separately. For
		// example, plan 100, complete 40 and canceled 10 give remaining 50.
		remaining = plan - complete - canceled;
	}

	public Cursor getCampaignsCursor(CStatus status, CampaignTarget target, String order) {
		return Twitterizator.db.getCampaigns(profile, status, target, order);
	}

	// getters and setters
	public int getPlan() {
		return plan;
	}

	public void setPlan(int plan) {
		this.plan = plan;
	}

	public int getCompleted() {
		return complete;
	}

	public void setCompleted(int complete) {
		this.complete = complete;
	}

	public int getCreating() {
		return creating;
	}

	public void setCreating(int creating) {
		this.creating = creating;
	}

	public int getRemaining() {
		return remaining;
	}

	public int getCanceled() {
		return canceled;
	}
}
