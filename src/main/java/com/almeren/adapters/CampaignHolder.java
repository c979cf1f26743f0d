/*
 * Builds and fills the list row for one campaign. The constructor takes the adapter's context and
 * inflates the row once. bindView then writes the name, status label, status color, target icon
 * and progress into the cached child views, so the same holder can be rebound to other campaigns.
 */
package com.almeren.adapters;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almeren.twitterizator.R;
import com.almeren.twitterizator.campaign.CStatus;
import com.almeren.twitterizator.campaign.Campaign;
import com.almeren.twitterizator.campaign.CampaignTarget;
import com.almeren.utils.Preferences;

public class CampaignHolder extends BaseHolder {

	private TextView statusTitle;
	private TextView title;
	private TextView progress;
	private LinearLayout status;
	private ImageView ico;
	private Campaign campaign;

	/**
	 * context must be set before initView, which inflates with it and reads the font size
	 * preference.
	 */
	public CampaignHolder(CampaignAdapter adapter) {
		context = adapter.context;
		initView();
	}

	@Override
	public void initView() {
		view = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.campaign_item, null);

		title = (TextView) view.findViewById(R.id.title);
		statusTitle = (TextView) view.findViewById(R.id.statusTitle);
		progress = (TextView) view.findViewById(R.id.progress);
		status = (LinearLayout) view.findViewById(R.id.status);
		ico = (ImageView) view.findViewById(R.id.ico);

		// Sizes are offsets from the preferred size: with 14 the title is 17, the status label 12
		// and the progress 36 dip.
		int fontSize = Preferences.getFontSize(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 3);
		statusTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize - 2);
		progress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize + 22);

		view.setTag(this);

	}

	@Override
	public void bindView(Object item) {
		campaign = (Campaign) item;
		title.setText(campaign.getName());
		statusTitle.setText(CStatus.getName(context, campaign.getStatus()));
		// Color.parseColor throws IllegalArgumentException if the status color string is not in a
		// format it accepts.
		status.setBackgroundColor(Color.parseColor(CStatus.getColor(campaign
				.getStatus())));
		ico.setImageDrawable(CampaignTarget.getIco(context,
				campaign.getTarget()));
		// With value 3 and plan 10 this shows "3/10".
		progress.setText(campaign.getValue() + "/" + campaign.getPlan());
	}

}
