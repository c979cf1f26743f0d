package com.almeren.twitterizator.campaign;

import android.content.Context;
import android.content.Intent;

import com.almeren.models.TProfile;

/**
 * Base class for campaign workers. The campaign's tags are loaded once, at construction.
 */
public abstract class Processor {
	protected Campaign campaign;
	protected CTag[] tags;

	// which profile and context processor works with
	protected TProfile profile;
	protected Context context;

	public Processor(Context context, TProfile profile, Campaign campaign) {
		this.campaign = campaign;
		this.profile = profile;
		this.context = context;

		tags = CTag.getTags(profile, campaign, false);
	}


	// get random element of tags array
	protected CTag getRandTag() {
		// Needs a non-empty tags array; key ranges over 0..length-1.
		int key = (int)(Math.random() * tags.length);
		return tags[key];
	}


	// starts iteration
	public void start() {
	}


	// finishes iteration and sends to broadcaster for bookkeeping
	public void finish() {
		// Receivers must listen for this exact action string.
		context.sendBroadcast(new Intent(Campaign.BROADCAST_COMPLETE));
	}
	
	
	public void getCampaignStat() {
	}
}
