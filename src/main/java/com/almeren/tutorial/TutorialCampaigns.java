/*
 * Overlay tutorial for the campaign list screen, stepping an outer ViewFlipper with Next and Back
 * over a semi-transparent background. When Next is pressed on child 2 and the current profile has
 * no campaigns, it creates and saves a campaign and asks the hosting CampaignListActivity to
 * refresh. Each Next press from then on raises that campaign's value by one until it reaches its
 * plan, saving each time.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almeren.twitterizator.R;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.campaign.CStatus;
import com.almeren.twitterizator.campaign.Campaign;
import com.almeren.twitterizator.campaign.CampaignListActivity;
import com.almeren.twitterizator.campaign.CampaignTarget;

public class TutorialCampaigns extends FrameLayout implements View.OnClickListener {
    private LinearLayout layout;
    private ViewFlipper flipper;
    private TextView buttonNext;
    private TextView buttonBack;
    private TextView buttonClose;
    /**
     * Created at most once, by the Next handler; stays null if the profile already had campaigns.
     */
    private Campaign campaign;

    public TutorialCampaigns(Context context) {
        super(context);
        init();
    }

    protected void init() {
        layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tutorial_campaigns, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(layout, params);

        flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
        buttonNext = (TextView) layout.findViewById(R.id.next);
        buttonBack = (TextView) layout.findViewById(R.id.back);
        buttonClose = (TextView) layout.findViewById(R.id.close);
        buttonNext.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        buttonClose.setOnClickListener(this);

        buttonBack.setVisibility(View.GONE);
        layout.setBackgroundColor(Color.parseColor("#bb000000"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.next:
                // Fetched on every Next press, though it only matters when leaving child 2.
                Campaign[] campaigns = Campaign.getCampaigns(Twitterizator.profile, null, null);

                // The campaign == null check stops a second campaign from being created when the
                // user comes back to child 2.
                if (campaign == null && flipper.getDisplayedChild() == 2 && (campaigns == null || campaigns.length == 0)) {
                    campaign = new Campaign();
                    campaign.setProfile(Twitterizator.profile);
                    campaign.setTarget(CampaignTarget.FOLLOWER);
                    campaign.setStatus(CStatus.PROCESSING);
                    campaign.setName("Test campaign");
                    campaign.setPromo("dsfsdfwerweroiwuersdfsdf");
                    // A plan of 10 caps how far the Next presses below can raise the value.
                    campaign.setPlan(10);
                    campaign.save();
                    ((CampaignListActivity) getContext()).refreshData();
                }

                // There is no bounds check here, so on the last child ViewFlipper wraps to the
                // first.
                flipper.showNext();

                if (campaign != null) {
                    // Example: value 3 with plan 10 becomes 4 and is saved. At 10 it stays 10, so
                    // the value never passes the plan.
                    if (campaign.getValue() < campaign.getPlan()) {
                        campaign.setValue(campaign.getValue() + 1);
                        campaign.save();
                    }
                }

                break;
            case R.id.back:
                flipper.showPrevious();
                break;
            case R.id.close:
                // Hides the overlay; the view itself stays attached to this FrameLayout.
                layout.setVisibility(View.GONE);
                layout = null;
                break;
        }
    }
}
