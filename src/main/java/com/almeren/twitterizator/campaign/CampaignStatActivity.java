/*
 * Shows one campaign's efficiency summary, with menu items to edit, cancel, delete or start it.
 * The campaign is loaded from the campaignId extra. Cancel, delete and start each change the
 * campaign and then finish, so the list screen reloads in its onResume.
 */
package com.almeren.twitterizator.campaign;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.almeren.twitterizator.BaseActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;

public class CampaignStatActivity extends BaseActivity {
	private Campaign campaign;
	private TextView efficiency, requests;
	private LinearLayout ratingContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_stat);

		// A missing extra reads as id 0. When no campaign is found, the screen shows a toast and
		// closes.
		campaign = Campaign.find(getIntent().getLongExtra("campaignId", 0), Twitterizator.profile);
		if (campaign == null) { 
			Toast.makeText(this, getString(R.string.campaign_not_exists), Toast.LENGTH_SHORT).show(); 
			finish();
		} else {
			efficiency = (TextView) findViewById(R.id.efficiency);
			requests = (TextView) findViewById(R.id.requests);
			ratingContainer = (LinearLayout) findViewById(R.id.rating_container);

			initData();
		}
	}

	// initializing efficiency text from campaign requests
	private void initData() {
		// The tags returned here are discarded.
		CTag.getTags(Twitterizator.profile, campaign, true);
		CRequest[] requests = CRequest.findAll(Twitterizator.profile, campaign);
		// The end point is the finish date for a finished campaign and the current time otherwise.
		long finished = campaign.getStatus().equals(CStatus.FINISHED) ? campaign.getDateFinish() : System.currentTimeMillis();
		// Zero requests give efficiency 0 instead of dividing by zero. For example, value 30 over
		// 10 requests gives 3.
		int efficiency = (requests == null || requests.length <= 0) ? 0 : Math.round(campaign.getValue() / requests.length);
		// Days are whole days, truncated: 36 hours since the start counts as 1.
		int days = (int)((finished - campaign.getDateStart()) / (1000 * 60 * 60 * 24));

		String eff = getString(R.string.efficiency)
				.replace("%DAYS%", String.valueOf(days))
				.replace("%EFFICIENCY%", String.valueOf(efficiency))
				.replace("%REQUESTS%", String.valueOf(requests == null ? 0 : requests.length))
				.replace("%SUCCESS%", String.valueOf(campaign.getValue()));

		this.efficiency.setText(eff);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, "Edit")
		.setIcon(R.drawable.ic_edit)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Cancel appears only for campaigns neither canceled nor finished. Start appears only for
		// campaigns neither processing nor finished, so a newly created campaign shows both.
		if (!campaign.getStatus().equals(CStatus.CANCELED) && !campaign.getStatus().equals(CStatus.FINISHED)) {
			menu.add(1, 1, 1, "Cancel")
			.setIcon(R.drawable.ic_ab_pause)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		menu.add(2, 2, 2, "Delete")
		.setIcon(R.drawable.ic_delete)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (!campaign.getStatus().equals(CStatus.PROCESSING) && !campaign.getStatus().equals(CStatus.FINISHED)) {
			menu.add(3, 3, 3, "Start")
			.setIcon(R.drawable.ic_ab_play)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0: // edit
			Intent intent = new Intent(this, CampaignEditActivity.class);
			intent.putExtra("campaignId", campaign.getId());
			startActivity(intent);
			break;

		case 1: // cancel
			// The status is saved before finish(), so the list screen sees it when it reloads.
			campaign.setStatus(CStatus.CANCELED);
			campaign.save();
			finish();
			break;

		case 2: // delete
			campaign.remove();
			finish();
			break;

		case 3: // start
			campaign.setStatus(CStatus.PROCESSING);
			campaign.save();
			finish();
			break;
		}

		return true;
	}
}
