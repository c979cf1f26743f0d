/*
 * Retweets one status from a random tag search that the profile has not already retweeted, records
 * it as a TWEET request, sets the campaign value to the total request count and finishes.
 * Already-retweeted picks are retried up to maxAttempts, and after that a new search starts with
 * another random tag.
 */
package com.almeren.twitterizator.campaign;

import android.content.Context;

import com.almeren.models.TProfile;
import com.almeren.models.TStatus;
import com.almeren.tasks.Retweet;
import com.almeren.tasks.Search;
import com.almeren.tasks.TaskResult;
import com.almeren.tasks.Tasks;
import com.almeren.twitterizator.TSearch;
import com.almeren.types.Types;

import java.util.ArrayList;

import twitter4j.Status;

public class ProcessorRetweet extends Processor {

	/**
	 * Random picks of already-retweeted statuses allowed before a fresh search.
	 */
	private int maxAttempts = 10;

	public ProcessorRetweet(Context context, TProfile profile, Campaign campaign) {
		super(context, profile, campaign);
	}

	@Override
	public void start() {
		super.start();

		if (campaign.getStatus().equals(CStatus.PROCESSING)) {
			iteration();
		}
	}

	private void iteration() {
		final CTag tag = getRandTag();
		TSearch search = new TSearch(profile, tag.getName());
		search.save();

		new Search(context, new Tasks.OnCompleteListener<TaskResult>() {
			@Override
			public void onComplete(TaskResult result) {
				ArrayList<Status> list = result.list;
				makeRetweet(tag, list, 0);
			}

			@Override
			public void onCancel() {

			}
		}).setSearch(search).execute();
	}

	protected void makeRetweet(final CTag tag, final ArrayList<Status> list, int numberAttempts) {
		// An empty result or too many repeated picks starts a new iteration with a new random tag.
		if (list.size() == 0 || numberAttempts == maxAttempts) {
			iteration();
			return;
		}

		// The index falls in 0 to size-2. With 5 statuses it is 0 to 3, and a single-status list
		// always gives 0.
		int key = (int) (Math.random() * (list.size() - 1));
		final Status status = list.get(key);

		// A null status ends the run without finish().
		if (status == null)
			return;

		// A repeat counts as one attempt and picks again from the same list.
		if (TStatus.exists(profile, status.getId(), Types.RETWEETS)) {
			makeRetweet(tag, list, numberAttempts + 1);
		} else {
			new Retweet(profile, context, new Tasks.OnCompleteListener<TaskResult>() {
				@Override
				public void onComplete(TaskResult result) {
					TStatus.saveStatus(profile, status, Types.RETWEETS, context, true);
					setRequest(tag, status.getId());
					CRequest[] requests = CRequest.findAll(profile, campaign);
					if (requests != null) {
						// The value is the total number of stored requests, not a recount of
						// completed items.
						campaign.setValue(requests.length);
						campaign.save();
					}

					// The processor finishes after a single retweet.
					finish();
				}

				@Override
				public void onCancel() {

				}
			}).setStatus(status).execute();
		}
	}

	private void setRequest(CTag tag, long id) {
		CRequest request = new CRequest(profile);
		request.setCampaign(campaign);
		request.setItemId(id);
		request.setTag(tag);
		request.setTarget(campaign.getTarget());
		request.setType(CRequest.Types.TWEET);
		request.save();
	}
}
