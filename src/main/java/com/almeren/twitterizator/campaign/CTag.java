/*
 * Holds one tag of a campaign: value counts its stat rows and successful counts those that met the
 * campaign's target. saveTags splits a promo text on spaces and saves each word as a new tag.
 * getTags and find build tags from rows of Twitterizator.db, and getTags can also fill the counts
 * through getStat.
 */
package com.almeren.twitterizator.campaign;

import android.database.Cursor;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

public class CTag {
	private long id;
	private Campaign campaign;
	private String name;
	private long ts;
	private int value = 0;
	private int successful = 0;

	public CTag(TProfile profile, Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		campaign = Campaign.find(cursor.getLong(cursor.getColumnIndex("campaign_id")), profile);
		name = cursor.getString(cursor.getColumnIndex("name"));
		ts = cursor.getLong(cursor.getColumnIndex("ts"));
		
		// Stored counts are read here; getStat recomputes them only when value is 0 or less.
		value = cursor.getInt(cursor.getColumnIndex("value"));
		successful = cursor.getInt(cursor.getColumnIndex("successful"));
	}
	
	public CTag(Campaign campaign, String name) {
		this.campaign = campaign;
		this.name = name;
	}

	public static CTag[] getTags(TProfile profile, Campaign campaign, boolean stat) {
		CTag[] result = null;

		Cursor cursor = Twitterizator.db.getTags(campaign);

		// With no rows the result stays null rather than an empty array, and each tag is stored at
		// its cursor position.
		if (cursor.moveToFirst()) {
			result = new CTag[cursor.getCount()];

			do {
				CTag tag = new CTag(profile, cursor);
				
				if(stat) {
					tag.getStat();
				}
				
				result[cursor.getPosition()] = tag;
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public static CTag find(TProfile profile, long id) {
		CTag result = null;

		Cursor cursor = Twitterizator.db.getTag(id);
		if (cursor.moveToFirst()) {
			result = new CTag(profile, cursor);
		}
		cursor.close();

		return result;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getSuccessful() {
		return successful;
	}

	public void setSuccessful(int successful) {
		this.successful = successful;
	}

	public long getId() {
		return id;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public long getTs() {
		return ts;
	}

	public static void saveTags(Campaign campaign, String text) {
		// Runs of spaces give empty pieces, which are skipped, so "a  b" saves a and b.
		String[] t = text.split(" ");
		for (String tag : t) {
			if (tag.length() > 0 && !tag.equals(" ")) {
				new CTag(campaign, tag).save();
			}
		}
	}

	public void save() {
		id = Twitterizator.db.saveCTag(this);
	}
	
	/**
	 * Counts only when value is 0 or less, so a stored positive value is kept. Every row adds 1 to
	 * value, and successful grows by the follow-back rule of the campaign's target. For FRIENDSHIP
	 * with the rows (friend, follower), (friend only) and (follower only), value ends at 3 and
	 * successful at 1.
	 */
	private void getStat() {
		if(value <= 0) {
			Cursor cursor = Twitterizator.db.getTagStat(this);
			if(cursor.moveToFirst()) {
				do {
					value ++;
					boolean isFriend = cursor.getInt(cursor.getColumnIndex("is_friend")) == 1;
					boolean isFollower = cursor.getInt(cursor.getColumnIndex("is_follower")) == 1;
					boolean isFriendship = isFriend && isFollower;
					
					if(campaign.getTarget().equals(CampaignTarget.FOLLOWER) && isFollower) {
						successful ++;
					}
					else if(campaign.getTarget().equals(CampaignTarget.FRIENDS) && isFriend) {
						successful ++;
					}
					else if(campaign.getTarget().equals(CampaignTarget.FRIENDSHIP) && isFriendship) {
						successful ++;
					}
					// Targets without a follow-back rule count every row.
					else if(campaign.getTarget().equals(CampaignTarget.UNFOLLOWERS) || campaign.getTarget().equals(CampaignTarget.RETWEET)) {
						successful = value;
					}
						
					
				}
				while(cursor.moveToNext());
			}
			cursor.close();
		}
	}
}
