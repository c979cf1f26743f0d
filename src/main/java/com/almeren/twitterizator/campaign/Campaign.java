/*
 * Holds a campaign's plan, progress, dates and status, checks it and stores it through
 * Twitterizator.db, and starts its work. save() checks the plan range and the promo text before
 * storing. For a processing campaign it stamps the start time and switches to FINISHED once value
 * reaches plan. Shared preferences keep, per profile, the time written by setLastCampaignStarted,
 * which canStartCampaign and nextSheduleAvailable read to keep starts five minutes apart.
 * startIteration picks a Processor for the target, while start() launches CampaignService only if
 * it is not already running.
 */
package com.almeren.twitterizator.campaign;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.almeren.models.TProfile;
import com.almeren.twitterizator.Twitterizator;

import java.util.Date;

public class Campaign {
	private long id;
	private String name;
	private CampaignTarget target;
	private long nextStart;
	private int plan;
	private int value = 0;
	private CStatus status;
	private long created;
	private long dateStart = 0;
	private long dateFinish;
	private String promo;
	private TProfile profile;
	
	public Campaign() {
	}

	public Campaign(TProfile profile, Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndex("_id"));
		name = cursor.getString(cursor.getColumnIndex("name"));
		target = CampaignTarget.find(cursor.getString(cursor.getColumnIndex("target")));
		nextStart = cursor.getLong(cursor.getColumnIndex("next_start"));
		plan = cursor.getInt(cursor.getColumnIndex("plan"));
		created = cursor.getLong(cursor.getColumnIndex("ts"));
		promo = cursor.getString(cursor.getColumnIndex("promo"));
		status = CStatus.find(cursor.getString(cursor.getColumnIndex("status")));
		value = cursor.getInt(cursor.getColumnIndex("value"));
		dateStart = cursor.getLong(cursor.getColumnIndex("date_start"));
		dateFinish = cursor.getLong(cursor.getColumnIndex("date_finish"));
		this.profile = profile;
	}

	/**
	 * Returns null when no row matches the id for this profile.
	 */
	public static Campaign find(long id, TProfile profile) {
		Campaign result = null;

		Cursor cursor = Twitterizator.db.getCampaign(id, profile);
		if (cursor.moveToFirst()) {
			result = new Campaign(profile, cursor);
		}
		cursor.close();

		return result;
	}

	/**
	 * Returns null, not an empty array, when nothing matches; each campaign is stored at its
	 * cursor position.
	 */
	public static Campaign[] getCampaigns(TProfile profile, CStatus status, CampaignTarget target) {
		Cursor cursor = Twitterizator.db.getCampaigns(profile, status, target, null);
		Campaign[] result = null;

		if (cursor.moveToFirst()) {
			result = new Campaign[cursor.getCount()];
			do {
				Campaign c = new Campaign(profile, cursor);
				result[cursor.getPosition()] = c;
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

	public CampaignTarget getTarget() {
		return target;
	}

	public void setTarget(CampaignTarget target) {
		this.target = target;
	}

	public long getNextStart() {
		return nextStart;
	}

	public void setNextStart(long nextStart) {
		this.nextStart = nextStart;
	}

	public int getPlan() {
		return plan;
	}

	public void setPlan(int plan) {
		this.plan = plan;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public long getDateStart() {
		return dateStart;
	}

	public void setDateStart(long dateStart) {
		this.dateStart = dateStart;
	}

	public TProfile getProfile() {
		return profile;
	}

	public void setProfile(TProfile profile) {
		this.profile = profile;
	}

	public CStatus getStatus() {
		return status;
	}

	public void setStatus(CStatus status) {
		this.status = status;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCreated() {
		return created;
	}

	public long getDateFinish() {
		return dateFinish;
	}

	public String getPromo() {
		return promo;
	}

	public void setPromo(String promo) {
		this.promo = promo;
	}

	public static final int RESULT_OK = 0, RESULT_PLAN = 1, RESULT_PROMO = 2;
	/**
	 * Returns RESULT_OK (0) only after storing. The plan must lie between 10 and
	 * CampaignTarget.getMax(target), and the promo text must be non-empty except for UNFOLLOWERS.
	 * Failing input returns RESULT_PLAN or RESULT_PROMO and stores nothing.
	 */
	public int save() {
		int result = 0;

		if(plan == 0 || plan < 10 || plan > CampaignTarget.getMax(getTarget())) {
			result = RESULT_PLAN;
		}
		else if(promo.length() == 0 && !getTarget().equals(CampaignTarget.UNFOLLOWERS)) {
			result = RESULT_PROMO;
		}
		else {
			// For a processing campaign dateStart is set only once, and reaching the plan finishes
			// it: plan 50 with value 50 saves as FINISHED with dateFinish set to now.
			if (status.equals(CStatus.PROCESSING)) {
				if (getDateStart() == 0) {
					dateStart = System.currentTimeMillis();
				}

				if (getValue() >= getPlan()) {
					setStatus(CStatus.FINISHED);
					dateFinish = System.currentTimeMillis();
				}
			}

			// The returned id replaces the current one, so a new campaign gets its id here.
			id = Twitterizator.db.saveCampaign(this);
		}

		return result;
	}

	public void remove() {
		Twitterizator.db.removeCampaign(this);
	}

	/**
	 * Five minutes in milliseconds: 60 * 5 * 1000 = 300000.
	 */
	public static final long campaignFrequency = 60 * 5 * 1000;

	public static void setLastCampaignStarted(Context context, TProfile profile) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("last_campaign_" + profile.id, System.currentTimeMillis()).commit();
	}

	/**
	 * A profile with no stored time reads 0 and may start at once. Otherwise it may start only
	 * once more than 300000 ms have passed: a last start at T allows starting after T + 300000.
	 */
	public static boolean canStartCampaign(Context context, TProfile profile) {
		long t = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_campaign_" + profile.id, 0);
		return t + campaignFrequency < System.currentTimeMillis();
	}

	/**
	 * With no stored time the default is now, so the result is five minutes from now.
	 */
	public static Date nextSheduleAvailable(Context context, TProfile profile) {
		long t = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_campaign_" + profile.id, System.currentTimeMillis())
				+ campaignFrequency;
		return new Date(t);
	}

	/**
	 * A target with no matching branch leaves processor null, so nothing runs.
	 */
	public void startIteration(Context context, TProfile profile) {
		Processor processor = null;
		if (getTarget().equals(CampaignTarget.FOLLOWER)) {
			processor = new ProcessorFollowers(context, profile, this);
		} else if (getTarget().equals(CampaignTarget.FRIENDS)) {
			processor = new ProcessorFriends(context, profile, this);
		} else if (getTarget().equals(CampaignTarget.FRIENDSHIP)) {
			processor = new ProcessorFriendship(context, profile, this);
		} else if (getTarget().equals(CampaignTarget.UNFOLLOWERS)) {
			processor = new ProcessorUnfollowers(context, profile, this);
		} else if (getTarget().equals(CampaignTarget.RETWEET)) {
			processor = new ProcessorRetweet(context, profile, this);
		}

		if (processor != null) {
			processor.start();
		}
	}

	public static void start(Context context) {
		if (!Campaign.isServiceRunning(context)) {
			context.startService(new Intent(context, CampaignService.class));
		}
	}

	/**
	 * Integer.MAX_VALUE asks for every running service, and each service's class name is compared
	 * with CampaignService.
	 */
	public static boolean isServiceRunning(Context context) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (CampaignService.class.getName().equals(service.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static final String BROADCAST_COMPLETE = "com.almeren.twitterizator.campaign_complete";
	public static final String BROADCAST_COMPLETE_FULL = "com.almeren.twitterizator.campaign_complete_full";
	
	public static boolean hasPaidAbility() {
		return false;
	}
}
