/*
 * Holds one campaign request row, of type ACCOUNT or TWEET, tied to a campaign and read from or
 * written to Twitterizator.db. findAll turns every row returned for a campaign into a CRequest.
 * Each row constructor loads its Campaign through Campaign.find with the same profile, so every
 * row costs one extra lookup. The account is fetched from itemId only when getAccount is first
 * called, and save() stores the request and keeps the id it returns.
 */
package com.almeren.twitterizator.campaign;

import android.database.Cursor;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

public class CRequest {
	private CTag tag;
	private CampaignTarget target;
	private Campaign campaign;
	private TAccount account;
	private Types type;
	private long ts;
	private long id = 0;
	private TProfile profile;
	private long itemId;

	public CRequest(TProfile profile) {
		this.profile = profile;
	}

	/**
	 * Reads each column by its name; tag and account are left unset here.
	 */
	public CRequest(TProfile profile, Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		target = CampaignTarget.find(cursor.getString(cursor.getColumnIndex("target")));
		campaign = Campaign.find(cursor.getLong(cursor.getColumnIndex("campaign_id")), profile);
		type = getType(cursor.getString(cursor.getColumnIndex("type")));
		ts = cursor.getLong(cursor.getColumnIndex("ts"));
		itemId = cursor.getLong(cursor.getColumnIndex("item_id"));

		this.profile = profile;
	}

	public enum Types {
		ACCOUNT, TWEET;
	}

	/**
	 * Matches the enum names ignoring case, so "tweet" gives TWEET; any other text, null included,
	 * gives null.
	 */
	public static Types getType(String name) {
		Types result = null;

		for (Types type : Types.values()) {
			if (type.toString().equalsIgnoreCase(name)) {
				result = type;
				break;
			}
		}

		return result;
	}

	public CampaignTarget getTarget() {
		return target;
	}

	public void setTarget(CampaignTarget target) {
		this.target = target;
	}

	public Campaign getCampaign() {
		return campaign;
	}

	public void setCampaign(Campaign campaign) {
		this.campaign = campaign;
	}

	public Types getType() {
		return type;
	}

	public void setType(Types type) {
		this.type = type;
	}

	public CTag getTag() {
		return tag;
	}

	public void setTag(CTag tag) {
		this.tag = tag;
	}

	public long getTs() {
		return ts;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getId() {
		return id;
	}

	/**
	 * A null lookup result is not kept, so the next call queries again.
	 */
	public TAccount getAccount() {
		if (account == null) {
			this.account = TAccount.getAccountById(profile, itemId);
		}
		return account;
	}

	public static CRequest[] findAll(TProfile profile, Campaign campaign) {
		CRequest[] result = null;

		Cursor cursor = Twitterizator.db.getCRequests(campaign);

		// With no rows the result stays null rather than an empty array, and each request is
		// stored at its cursor position.
		if (cursor.moveToFirst()) {
			result = new CRequest[cursor.getCount()];
			do {
				CRequest request = new CRequest(profile, cursor);
				result[cursor.getPosition()] = request;
			} while (cursor.moveToNext());
		}

		cursor.close();

		return result;
	}

	public void save() {
		id = Twitterizator.db.saveCRequest(this);
	}
}
