/*
 * Runs follow and unfollow campaigns for one profile. makeFriendshipIteration searches a random
 * tag, and makeRequestCreateFriendship walks the results and follows the first account with no
 * link either way, then stores a CRequest. It repeats until countRequests follows have succeeded,
 * then refreshes the stats. makeFriendshipCheckIteration walks the accounts array loaded by
 * getCampaignStat and unfollows the ones that qualify, then calls the makeFriendshipCheckComplete
 * hook. Both chains move on only from task callbacks, and both share the BlockRequests daily
 * counters capped at maxRequestsPerDay.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.almeren.models.TAccount;
import com.almeren.models.TProfile;
import com.almeren.tasks.Friendship;
import com.almeren.tasks.Search;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.TSearch;

import java.util.ArrayList;
import java.util.Date;

import org.joda.time.MutableDateTime;

import twitter4j.Status;
import twitter4j.User;

public abstract class ProcessorFriendBase extends Processor {
	protected TAccount[] accounts;
	/**
	 * Number of successful follows per run; the constructor replaces this default with a random
	 * value.
	 */
	protected int countRequests = 10;
	protected int maxRequestsPerDay = 200;
	/**
	 * 48 hours in milliseconds (172,800,000), which still fits in an int before widening to long.
	 */
	protected long checkFriendshipPeriod = 1000 * 60 * 60 * 48;
	/**
	 * When true, every followed account is unfollowed, whatever its follow-back or age.
	 */
	protected boolean forceUnfollow = false;
	private BlockRequests blockRequests;

	/**
	 * Daily counters of friend and unfollow requests, stored in the preferences
	 * as "dayStartMillis,friendCount,unfollowCount" and reset after a day.
	 */
	private class BlockRequests {
		private String preferenceKey;
		private int friendRequestCount = 0;
		private int unfollowRequestCount = 0;
		private Date date;

		public BlockRequests() {
			MutableDateTime mdt = new MutableDateTime();
			// Midnight of today in the default time zone; this becomes the start of the counting
			// day.
			mdt.setMillisOfDay(0);

			// The key depends only on the profile, so every campaign processor of one profile
			// shares these counters.
			preferenceKey = "campaign_" + profile.id;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String val = prefs.getString(preferenceKey, null);
			if (val == null) {
				val = mdt.getMillis() + ",0,0";
			}
			String[] array = val.split(",");
			date = new Date(Long.parseLong(array[0]));

			friendRequestCount = Integer.parseInt(array[1]);
			unfollowRequestCount = Integer.parseInt(array[2]);

			// Resets only when more than 24 hours have passed since the stored day start. For
			// example, a start stored at yesterday 00:00 seen at 10:00 today is 34 hours old, so
			// the counters go back to zero from today's midnight.
			if (System.currentTimeMillis() - date.getTime() > 1000 * 60 * 60 * 24) {
				date = new Date(mdt.getMillis());
				friendRequestCount = 0;
				unfollowRequestCount = 0;
			}
		}

		public int getFriendRequestCount() {
			return friendRequestCount;
		}

		public int getUnfollowRequestCount() {
			return unfollowRequestCount;
		}

		/**
		 * Saves on every increment, so the count survives a new processor instance.
		 */
		public void increaseFriendRequestCount() {
			friendRequestCount++;
			save();
		}

		public void increaseUnfollowRequestCount() {
			unfollowRequestCount++;
			save();
		}

		public void save() {
			String val = date.getTime() + "," + friendRequestCount + "," + unfollowRequestCount;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.edit().putString(preferenceKey, val).commit();
		}
	}

	public ProcessorFriendBase(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);

		// (int)(random * 10) is 0 to 9, so each run aims for 5 to 14 follows.
		countRequests = (int) (Math.random() * 10) + 5;
		// Created after super(...) because BlockRequests reads profile and context.
		blockRequests = new BlockRequests();
	}

	@Override
	public void start() {
		getCampaignStat();
	}

	@Override
	public void getCampaignStat() {
		// Rebuilds accounts from this campaign's requests and sets the campaign value to how many
		// pass isAccountComplete. With 3 requests of which 2 are complete, the value becomes 2.
		// With no requests the value is 0 and accounts stays as it was.
		CRequest[] requests = CRequest.findAll(profile, campaign);
		campaign.setValue(0);
		if (requests != null) {
			accounts = new TAccount[requests.length];
			int i = 0;
			for (CRequest req : requests) {
				TAccount account = req.getAccount();
				if (isAccountComplete(account)) {
					campaign.setValue(campaign.getValue() + 1);
				}
				accounts[i] = account;
				i++;
			}
		}
		campaign.save();
	}

	protected boolean isAccountComplete(TAccount account) {
		// The base counts nothing as complete; each subclass defines completion.
		return false;
	}

	protected void makeFriendshipIteration() {
		final CTag tag = getRandTag();

		TSearch search = new TSearch(profile, tag.getName());
		search.save();
		new Search(context, new Tasks.OnCompleteListener<TaskResult>() {
			@Override
			public void onComplete(TaskResult result) {
				ArrayList<Status> list = result.list;
				makeRequestCreateFriendship(tag, list, 0);
			}

			@Override
			public void onCancel() {

			}
		}).setSearch(search).execute();
	}

	protected void makeFriendshipCheckIteration(final int position) {
		// accounts stays null until getCampaignStat finds requests, so the check finishes at once.
		if (accounts == null || position >= accounts.length) {
			makeFriendshipCheckComplete();
			return;
		}

		if (blockRequests.getUnfollowRequestCount() >= maxRequestsPerDay) {
			makeFriendshipCheckComplete();
			return;
		}

		TAccount account = accounts[position];
		// A followed account is unfollowed when forced, or when it does not follow back and its ts
		// is at least checkFriendshipPeriod old.
		boolean force = account.isFriend && (forceUnfollow
				|| (!account.isFollower && System.currentTimeMillis()
						- account.ts >= checkFriendshipPeriod));
		if (!force || blockRequests.getUnfollowRequestCount() >= maxRequestsPerDay) {
			makeFriendshipCheckIteration(position + 1);
		} else {
			new Friendship(profile, context, new Tasks.OnCompleteListener<TaskResult>() {
				@Override
				public void onComplete(TaskResult result) {
					// The next account is checked only after this callback, and a cancel ends the
					// chain.
					blockRequests.increaseUnfollowRequestCount();
					makeFriendshipCheckIteration(position + 1);
				}

				@Override
				public void onCancel() {

				}
			}).setAccount(account).setForce(true).execute();
		}
	}

	/**
	 * Skipped entries recurse at once. If the list runs out with no eligible account, the run ends
	 * without makeFriendshipComplete.
	 */
	protected void makeRequestCreateFriendship(final CTag tag, final ArrayList<Status> list, final int position) {
		// Stops on a null or empty list, or once position has passed the last index.
		if (list == null || list.size() == 0 || position >= list.size()) {
			return;
		}

		final Status status = list.get(position);
		User user = status.getUser();
		TAccount account = TAccount.getAccount(profile, user.getId());
		if (account == null) {
			// Accounts not yet stored are built from the search result's user, and a null result
			// is skipped.
			account = TAccount.fillAccount(new TAccount(), profile, user);
		}
		if (account == null) {
			makeRequestCreateFriendship(tag, list, position + 1);
			return;
		}

		if (!account.isFriend && !account.isFollower
				&& blockRequests.getFriendRequestCount() < maxRequestsPerDay) {
			new Friendship(profile, context, new Tasks.OnCompleteListener<TaskResult>() {
				@Override
				public void onComplete(TaskResult result) {
					// Counted against the daily cap even when the follow returned an error.
					blockRequests.increaseFriendRequestCount();

					TAccount account = result.account;
					String err = result.error;

					// On an error the run stops here: no further iteration and no stats refresh.
					if (err == null) {
						setRequest(tag, account);

						// Each successful follow starts a new random-tag search. With
						// countRequests at 7, seven successes end the run.
						countRequests--;
						if (countRequests > 0) {
							makeFriendshipIteration();
						} else {
							makeFriendshipComplete();
						}
					}
				}

				@Override
				public void onCancel() {

				}
			}).setAccount(account).setForce(true).execute();
		} else {
			makeRequestCreateFriendship(tag, list, position + 1);
		}
	}

	protected void makeFriendshipCheckComplete() {
	}

	protected void makeFriendshipComplete() {
		getCampaignStat();
	}

	/**
	 * Stores the followed account as an ACCOUNT request; getCampaignStat later reads these
	 * requests back.
	 */
	protected void setRequest(CTag tag, TAccount account) {
		CRequest request = new CRequest(profile);
		request.setCampaign(campaign);
		request.setItemId(account.getRecordId());
		request.setTag(tag);
		request.setTarget(campaign.getTarget());
		request.setType(CRequest.Types.ACCOUNT);
		request.save();
	}

	@Override
	public void finish() {
		super.finish();
	}

}
