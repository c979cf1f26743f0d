/*
 * Shows a form to add a campaign, or to edit the one whose id comes in the campaignId extra, then
 * saves it and starts the campaign service. onCreate fills the fields from a stored campaign.
 * onResume sets the target spinner and a listener that hides the promo text for UNFOLLOWERS and
 * shows the plan range. The SAVE menu item builds a campaign from the form and stores it, and a
 * failed save shows a dialog with the reason and keeps the form open unless the user cancels.
 */
package com.almeren.twitterizator.campaign;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.almeren.adapters.TargetSpinnerAdapter;
import com.almeren.twitterizator.BaseActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;

@SuppressLint("InlinedApi")
public class CampaignEditActivity extends BaseActivity {
	private EditText name;
	private Spinner target;
	private EditText plan;
	private EditText promoTweet;
	private TextView promoTweetTitle;
	private CheckBox immediately;
	private Campaign campaign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_edit);

		name = (EditText) findViewById(R.id.name);
		target = (Spinner) findViewById(R.id.target);
		plan = (EditText) findViewById(R.id.plan);
		promoTweet = (EditText) findViewById(R.id.promo_tweet);
		promoTweetTitle = (TextView) findViewById(R.id.promo_tweet_title);
		immediately = (CheckBox) findViewById(R.id.immediately);

		// Opened with "campaignId" (from CampaignStatActivity), the form shows that campaign;
		// otherwise campaign stays null and a new one is added.
		campaign = Campaign.find(getIntent().getLongExtra("campaignId", 0), Twitterizator.profile);
		if (campaign != null) {
			name.setText(campaign.getName());
			plan.setText(String.valueOf(campaign.getPlan()));
			promoTweet.setText(campaign.getPromo());
			// Only a PROCESSING campaign checks the box; any other status leaves it unchecked.
			immediately.setChecked(campaign.getStatus().equals(CStatus.PROCESSING));
		}

		initActionbar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the adapter and the listener are set again each time the
		// activity comes back.
		initAdapter();
	}

	private void initAdapter() {
		TargetSpinnerAdapter adapter = new TargetSpinnerAdapter(this);
		target.setAdapter(adapter);
		// Spinner positions follow CampaignTarget's order.
		if (campaign != null) target.setSelection(campaign.getTarget().ordinal());

		target.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				
				promoTweet.setVisibility(View.VISIBLE);
				promoTweetTitle.setVisibility(View.VISIBLE);
				
				// The spinner item carries the target name, which CampaignTarget.find turns back
				// into the enum.
				TargetSpinnerAdapter.Target selectedTarget = (TargetSpinnerAdapter.Target) adapter.getItemAtPosition(position);
				String targetStr = selectedTarget.name;
				CampaignTarget target = CampaignTarget.find(targetStr);
				int resId = 0;

				// UNFOLLOWERS hides the promo field and leaves resId at 0, so the hint and the
				// title keep their last text.
				if (target.equals(CampaignTarget.UNFOLLOWERS)) {
					promoTweet.setVisibility(View.GONE);
					promoTweetTitle.setVisibility(View.GONE);
				} else {
					resId = R.string.hash_tags;
				}

				if (resId > 0) {
					promoTweet.setHint(resId);
					promoTweetTitle.setText(resId);
				}

				// The hint shows the plan range that save() accepts, from 10 to
				// CampaignTarget.getMax(target).
				plan.setHint(getString(R.string.campaign_plan) + " 10 - " + CampaignTarget.getMax(target));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	@Override
	protected void initActionbar() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setTitle("CAMPAIGN");
		getSupportActionBar().setSubtitle("ADD NEW");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onMenuItemSelected handles as SAVE.
		menu.add(0, 0, 0, "SAVE").setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case 0:
			TargetSpinnerAdapter.Target selectedTarget = (TargetSpinnerAdapter.Target) target.getSelectedItem();
			// An edited campaign is read again, so it is saved in place with its current counters.
			Campaign campaign = this.campaign != null ? Campaign.find(this.campaign.getId(), Twitterizator.profile) : new Campaign();
			// Tags are added for a new campaign or a changed promo text, not again on every edit.
			boolean newTags = !promoTweet.getText().toString().equals(campaign.getPromo());
			campaign.setProfile(Twitterizator.profile);
			campaign.setName(name.getText().toString());
			// An empty field, or text that is no int (such as a number too large), becomes 0, which
			// save() rejects as a plan error.
			try {
				campaign.setPlan(plan.getText().length() > 0 ? Integer.valueOf(plan.getText().toString()) : 0);
			} catch (NumberFormatException e) {
				campaign.setPlan(0);
			}
			campaign.setTarget(CampaignTarget.find(selectedTarget.name));
			campaign.setPromo(promoTweet.getText().toString());
			// The checkbox sets the status on every save, so unchecking it moves a running
			// campaign back to CREATED. PROCESSING makes save() stamp the start time.
			campaign.setStatus(immediately.isChecked() ? CStatus.PROCESSING : CStatus.CREATED);

			int res = campaign.save();
			boolean error = false;
			int resId = 0;
			
			// Maps the save() result to a message resource; resId stays 0 on success.
			switch(res) {
			case Campaign.RESULT_OK:
				error = false;				
				break;
			case Campaign.RESULT_PLAN:
				error = true;
				resId = R.string.campaign_error_plan;
				break;
			case Campaign.RESULT_PROMO:
				error = true;
				resId = R.string.campaign_error_promo;
				break;
			}
			
			if(! error) {
				// Tags are saved only after save(), so the campaign already carries the id that
				// saveCampaign returned.
				if (newTags) CTag.saveTags(campaign, promoTweet.getText().toString());
				Toast.makeText(this, R.string.campaign_created, Toast.LENGTH_SHORT).show();
				Campaign.start(this);
				finish();
			}

			// The message is formatted with the target's maximum plan. "Fix it" closes only the
			// dialog so the form can be corrected, while cancel leaves the activity.
			if (resId > 0) {
				new AlertDialog.Builder(this).setTitle(R.string.campaign_error)
						.setMessage(String.format(getString(resId), CampaignTarget.getMax(campaign.getTarget())))
						.setPositiveButton(R.string.fix_it, null)
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).create().show();
			}
			// The item counts as handled whether or not the save succeeded.
			result = true;
			break;

		default:
			result = super.onMenuItemSelected(featureId, item);
			break;
		}

		return result;
	}

}
