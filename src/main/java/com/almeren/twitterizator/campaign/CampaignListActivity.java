/*
 * Shows the current profile's campaigns in a list, with a pie chart and a percentage built from
 * the plan totals in CampaignStat. onCreate offers a one-time tutorial, wires the row tap and
 * long-tap handlers and binds the stats to the profile. onResume rebuilds both the pie and the
 * adapter, so changes made in the edit or stats screens show on return. A row tap can start or
 * cancel a campaign, save it and call refreshData. The menu adds a campaign, starts or schedules
 * CampaignService, or reloads the screen.
 */
package com.almeren.twitterizator.campaign;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.almeren.adapters.CampaignAdapter;
import com.almeren.tutorial.TutorialCampaigns;
import com.almeren.twitterizator.BaseActivity;
import com.almeren.twitterizator.Distribution;
import com.almeren.twitterizator.FlurryWrapper;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.TAdView;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.utils.Utils;

import java.util.Date;

@SuppressLint("InlinedApi")
public class CampaignListActivity extends BaseActivity {
	private PullToRefreshListView pullRefreshList;
	private CampaignStat campaignStat;
	private CampaignAdapter campaignAdapter;

	private TextView percent;
	private PieGraph pieGraph;

	/**
	 * True only on the first visit; while true, the ad view is not created, so the tutorial
	 * overlay and the ad are never set up together.
	 */
	private boolean showTutorial = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campaign_list);

		// The tour is offered on the first visit only: the stored flag is cleared as it is read.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		showTutorial = preferences.getBoolean("campaignsTutorial", true);
		if (showTutorial) preferences.edit().putBoolean("campaignsTutorial", false).commit();

		// show tutorial or initialize advertisement
		if (showTutorial) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.show_campaign_tutorial_title)
			.setMessage(R.string.show_campaign_tutorial)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					FrameLayout layout = (FrameLayout) findViewById(R.id.root);
					layout.addView(new TutorialCampaigns(CampaignListActivity.this));
				}
			}).setNegativeButton(android.R.string.no, null).create().show();
		} else {
			adView = TAdView.instance(this);
		}

		// prepare views (pull refresh, percent, pie plan)
		pullRefreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		// Pulling is switched off; reloading is done through the refresh menu item instead.
		pullRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
		percent = (TextView) findViewById(R.id.percent);
		pieGraph = (PieGraph) findViewById(R.id.piegraph);
		pieGraph.setThickness(20);

		// set costume click event and show active menu based on status
		pullRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				final Campaign campaign = (Campaign) adapterView.getItemAtPosition(position);
				// The empty list's "Nothing here yet" row holds no campaign.
				if (campaign == null) return;
				AlertDialog alert = new AlertDialog.Builder(CampaignListActivity.this)
				.setTitle(getString(R.string.campaign_actions))
				.setMessage(getString(R.string.campaing_actions_description))
				.setNeutralButton(getString(R.string.close), null)
				.setNegativeButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (campaign != null) Distribution.showPremiumDialog(CampaignListActivity.this, R.string.premium_remove_campaign);
					}
				}).create();
				// The positive button is added after create() and only for campaigns not yet
				// FINISHED, so a finished campaign offers just Close and Remove. The label is
				// Cancel while PROCESSING and Start for any other status.
				if (!campaign.getStatus().equals(CStatus.FINISHED)) 
					alert.setButton(AlertDialog.BUTTON_POSITIVE, 
							getString(campaign.getStatus().equals(CStatus.PROCESSING) ? R.string.cancel : R.string.start), 
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Toggles PROCESSING to CANCELED and any other status to PROCESSING.
							// save() must come before refreshData so the re-read pie and list see
							// the new status.
							campaign.setStatus(campaign.getStatus().equals(CStatus.PROCESSING) ? CStatus.CANCELED : CStatus.PROCESSING);
							campaign.save();
							refreshData();
						}
					});
				alert.show();
			}
		});

		// A long tap opens the statistics screen of that campaign.
		pullRefreshList.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				Campaign campaign = (Campaign) adapterView.getItemAtPosition(position);
				// Returning false leaves the long click unconsumed when the row holds no campaign.
				if (campaign == null) return false;
				Intent intent = new Intent(CampaignListActivity.this, CampaignStatActivity.class);
				intent.putExtra("campaignId", campaign.getId());
				startActivity(intent);
				return true;
			}
		});

		// The stats keep the profile held at this moment; every later initPie reads totals for
		// that same profile.
		campaignStat = new CampaignStat(Twitterizator.profile);
		initActionbar();
	}

	// prepare adapter
	private void initAdapter() {
		// A new adapter is built and attached on each call, replacing the previous one, and only
		// then asked to upload its data.
		campaignAdapter = new CampaignAdapter(this);
		campaignAdapter.setStatus(null);
		campaignAdapter.setProfile(Twitterizator.profile);
		pullRefreshList.setAdapter(campaignAdapter);
		campaignAdapter.upload();
	}

	// initialize separately to show correct information in pie list
	@Override
	protected void onResume() {
		super.onResume();
		// The pie is rebuilt before the adapter, matching the order used by the refresh menu item.
		initPie();
		initAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onMenuItemSelected; start and refresh share
		// group 1.
		menu.add(0, 0, 0, R.string.menu_add)
		.setIcon(R.drawable.ic_new)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(1, 1, 1, R.string.menu_start)
		.setIcon(R.drawable.ic_ab_play)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.add(1, 2, 1, R.string.menu_refresh)
		.setIcon(R.drawable.ic_refresh)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 0: // add
			FlurryWrapper.logEvent("click_on_menu_add_new_campaign");

			// The limit is an equality test on the adapter's count: with 5 rows the premium dialog
			// replaces the editor.
			if (campaignAdapter.getCount() == 5) {
				Distribution.showPremiumDialog(this, R.string.premium_denied_add_campaign);
			} else {
				Intent intent = new Intent(this, CampaignEditActivity.class);
				startActivity(intent);
			}
			break;

		case 1: // start
			FlurryWrapper.logEvent("click_on_menu_start_campaigns");

			// While the service is already running, the start item only shows a toast.
			if (Campaign.isServiceRunning(this)) {
				Toast.makeText(this, getString(R.string.now_processing), Toast.LENGTH_SHORT).show();
			} else {
				// In a test distribution the service starts at once if the profile is allowed to
				// start a campaign now. Otherwise a toast shows the next allowed time.
				if (Distribution.isTest()) {
					if (Campaign.canStartCampaign(this, Twitterizator.profile)) {
						Intent i = new Intent(this, CampaignService.class);
						startService(i);
					} else {
						String attention = String.format(getString(R.string.next_shedule_available_time), 
								Utils.getDateTimeString(this, Campaign.nextSheduleAvailable(context, Twitterizator.profile)));
						Toast.makeText(this, attention, Toast.LENGTH_LONG).show();
					}
				} else {
					// The delay is 30 to 129 minutes in milliseconds. For example, a random value
					// of 0.5 gives 50 + 30 = 80 minutes, or 4,800,000 ms.
					long interval = 1000*60*((int)(Math.random()*100) + 30);
					long shedule = System.currentTimeMillis() + interval;
					Utils.turnOnNotification(this, CampaignService.class, 0, shedule, false);

					// The shown time reads the clock a second time, so it can differ from the
					// scheduled time by a few milliseconds.
					Date date = new Date();
					date.setTime(System.currentTimeMillis() + interval);
					Toast.makeText(this, 
							getString(R.string.next_shedule).replace("%DATE%", Utils.getDateTimeString(this, date)), 
							Toast.LENGTH_SHORT)
							.show();
				}
			}
			break;

		case 2: // refresh
			FlurryWrapper.logEvent("click_on_menu_refresh_campaign");

			initPie();
			initAdapter();
			break;

		default:
			super.onMenuItemSelected(featureId, item);
			break;
		}
		// Every item, including those passed to the superclass, is reported as handled.
		return true;
	}

	@Override
	protected void initActionbar() {
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	// initialize pie diagram with campaigns information
	private void initPie() {
		campaignStat.init();

		float completed = campaignStat.getCompleted();
		float plan = campaignStat.getPlan();
		float remaining = campaignStat.getRemaining();
		float canceled = campaignStat.getCanceled();

		// Worked example: completed 30 and plan 120 gives 25%. A zero plan makes the division
		// non-finite, so the next line forces 100% instead.
		int percents = Math.round(completed/plan * 100f);
		if (plan == 0) percents = 100;

		// Old slices are cleared so that repeated calls from onResume or refresh do not stack
		// slices.
		pieGraph.removeSlices();

		PieSlice slice = new PieSlice();
		slice.setTitle(getString(R.string.completed));
		slice.setColor(Color.parseColor(CStatus.getColor(CStatus.FINISHED)));
		slice.setValue(completed);
		pieGraph.addSlice(slice);
		slice = new PieSlice();
		slice.setTitle(getString(R.string.remaining));
		slice.setColor(Color.parseColor(CStatus.getColor(CStatus.PROCESSING)));
		slice.setValue(remaining);
		pieGraph.addSlice(slice);
		slice = new PieSlice();
		slice.setTitle(getString(R.string.canceled));
		slice.setColor(Color.parseColor(CStatus.getColor(CStatus.CANCELED)));
		slice.setValue(canceled);
		pieGraph.addSlice(slice);
		// The tap listener is set again on each rebuild; it shows the tapped slice's title and
		// value.
		pieGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener() {
			@Override
			public void onClick(int index) {
				PieSlice slice = pieGraph.getSlice(index);
				String info = slice.getTitle() + ": " + slice.getValue();
				Toast.makeText(CampaignListActivity.this, info, Toast.LENGTH_LONG).show();
			}
		});

		percent.setText(percents + "%");
	}

	// refresh pie and adapter data
	public void refreshData() {
		// Unlike initAdapter, this keeps the current adapter and asks it to refresh, then
		// recomputes the pie.
		campaignAdapter.refresh();
		initPie();
	}
}
