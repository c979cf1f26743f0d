/*
 * Lists the campaign targets. Each constant's ordinal indexes parallel tables: the name string
 * array, the icon list and the maximum values. Reordering or adding constants means updating all
 * three in the same order.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.almeren.twitterizator.R;

public enum CampaignTarget {
	FRIENDS, 
	FRIENDSHIP, 
	FOLLOWER, 
	UNFOLLOWERS, 
	RETWEET;

	// find target by string name
	public static CampaignTarget find(String findTarget) {
		for (CampaignTarget target : values()) {
			// The match ignores case, and null comes back when no target matches.
			if (target.toString().equalsIgnoreCase(findTarget)) {
				return target;
			}
		}

		return null;
	}

	public static CharSequence getName(Context context, CampaignTarget target) {
		int key = target.ordinal();
		String[] names = context.getResources().getStringArray(R.array.campaign_target_names);
		return names[key];
	}

	// get ico by enum
	public static Drawable getIco(Context context, CampaignTarget target) {
		int key = target.ordinal();
		int [] ico = new int []{
				R.drawable.ic_target_friends, 
				R.drawable.ic_target_friendship,
				R.drawable.ic_target_followers,
				R.drawable.ic_target_unfollowers, 
				R.drawable.ic_target_retweet 
		};
		return context.getResources().getDrawable(ico[key]);
	}

	// get max value by target
	public static int getMax(CampaignTarget target) {
		int key = target.ordinal();
		// For example, UNFOLLOWERS has ordinal 3, so its maximum is 200.
		final int max[] = new int []{
				50, 
				50, 
				50,
				200,
				10
		};
		return max[key];
	}
}
