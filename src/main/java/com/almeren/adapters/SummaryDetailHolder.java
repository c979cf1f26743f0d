/*
 * Renders one statistics row: a title, gain and loss lines, a net summary and a percentage with an
 * up or down arrow. bindView takes a Detail, resets per-bind values, lets getVars choose titles
 * and operation types by tab, then hands off to bindStatus for retweets and mentions,
 * bindFriendship, or bindDefault. Those methods only write the shared fields valueGain, valueLost,
 * valueSummary and growth, and bindView formats them afterwards, so the bind methods must run
 * before the formatting step. Last-update rows read stored Updates records; the other periods
 * count records for the current and the previous period.
 */
package com.almeren.adapters;

import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almeren.models.TStatus;
import com.almeren.twitterizator.FriendshipStat;
import com.almeren.twitterizator.LastUpdateActivity;
import com.almeren.twitterizator.R;
import com.almeren.twitterizator.TopUsersActivity;
import com.almeren.twitterizator.Twitterizator;
import com.almeren.twitterizator.Updates;
import com.almeren.types.Subtypes;
import com.almeren.types.TOperation;
import com.almeren.types.Tabs;
import com.almeren.types.Types;
import com.almeren.utils.PeriodTypes;
import com.almeren.utils.Preferences;
import com.almeren.utils.Utils;

public class SummaryDetailHolder extends BaseHolder {
    private String gainTitle;
    private String lostTitle;
    private TextView titleView;
    private TextView gainTitleView;
    private TextView lostTitleView;
    private TextView summaryTitleView;
    private TextView percentsView;
    private ImageView arrowView;
    private Object summaryTitle;
    private SummaryDetailAdapter.Detail detail;
    /**
     * Percent change against the previous period, rounded to two decimals; on last-update rows it
     * holds the plain gain minus loss instead.
     */
    private double growth = 0;
    private long valueGain = 0;
    private long valueLost = 0;
    private long valueSummary = 0;
    private long valueGainOld = 0;
    private long valueLostOld = 0;
    private TOperation.OperationTypes operationGain;
    private TOperation.OperationTypes operationLost;
    private View dataLayout;
    private View noDataView;

    public SummaryDetailHolder(StateAdapter adapter) {
        this.context = adapter.context;
        initView();
    }

    /**
     * Returns the view inflated in the constructor; nothing new is created.
     */
    @Override
    public View getNewView() {
        return view;
    }

    @Override
    public void initView() {
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.stat_detail_item, null);

        titleView = (TextView) view.findViewById(R.id.title);
        gainTitleView = (TextView) view.findViewById(R.id.gainTitle);
        lostTitleView = (TextView) view.findViewById(R.id.lostTitle);
        summaryTitleView = (TextView) view.findViewById(R.id.summaryTitle);
        arrowView = (ImageView) view.findViewById(R.id.arrow);
        percentsView = (TextView) view.findViewById(R.id.percents);
        dataLayout = view.findViewById(R.id.dataLayout);
        noDataView = view.findViewById(R.id.noData);

        // The no-data view starts hidden; only noData swaps the two.
        dataLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);

        arrowView.setVisibility(View.VISIBLE);
        percentsView.setVisibility(View.VISIBLE);

        int fontSize = Preferences.getFontSize(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        gainTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        lostTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        summaryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        view.setTag(this);
    }

    @Override
    public void bindView(Object item) {
        this.detail = (SummaryDetailAdapter.Detail) item;
        titleView.setText(detail.title);

        // getVars has to run first because the bind methods read gainTitle, lostTitle and the
        // operation types it sets.
        getVars();
        // Resets values left from an earlier bind, since not every path below writes growth or the
        // old counts.
        growth = 0;
        valueGainOld = 0;
        valueLostOld = 0;
        arrowView.setVisibility(View.VISIBLE);

        setOnClickListeners();

        if (detail.tab == Tabs.RTMENTIONS){
            summaryTitleView.setVisibility(View.GONE);
            arrowView.setVisibility(View.GONE);
            percentsView.setVisibility(View.GONE);

            // Retweet and mention lines get their text, with their own percentages, inside
            // bindStatus, which is why the formatting at the end skips this tab.
            bindStatus();
        } else if (detail.tab == Tabs.FRIENDSHIP){
            bindFriendship();
        } else
            bindDefault();

        //show +/-
        if (growth > 0){
            arrowView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_control_up));
            percentsView.setTextColor(context.getResources().getColor(R.color.green));
        } else if (growth < 0){
            arrowView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_control_down));
            percentsView.setTextColor(context.getResources().getColor(R.color.red));
        } else if (growth == 0){
            arrowView.setVisibility(View.GONE);
        }else{
            arrowView.setVisibility(View.GONE);
            percentsView.setVisibility(View.GONE);
        }

        if (detail.tab != Tabs.RTMENTIONS) {
            // Shows the current count with the previous period's count in brackets, e.g. "title 5
            // (3)"; friendship and last-update rows leave the bracket at 0.
            gainTitleView.setText(gainTitle + " " + valueGain + " (" + valueGainOld + ")");
            lostTitleView.setText(lostTitle + " " + valueLost + " (" + valueLostOld + ")");
            summaryTitleView.setText(summaryTitle + " " + valueSummary);
            // String.valueOf on a double prints at least one decimal, so 25 shows as 25.0%.
            percentsView.setText(String.valueOf(growth) + "%");
        }
    }

    /**
     * Only the retweets/mentions, friends and followers tabs get a click target; each passes the
     * period as its enum name.
     */
    private void setOnClickListeners() {
        if (detail.tab == Tabs.RTMENTIONS){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                     Intent intent = new Intent(context, TopUsersActivity.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     intent.putExtra("period", detail.periodType.toString());
                     context.startActivity(intent);
                }
            });
        }

        if (detail.tab == Tabs.FRIENDS || detail.tab == Tabs.FOLLOWERS){
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, LastUpdateActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("period", detail.periodType.toString());
                    intent.putExtra("type", detail.type.toString());
                    context.startActivity(intent);
                }
            });
        }
    }

    private void bindFriendship(){
        if (detail.periodType == PeriodTypes.LAST_UPDATE)
            defaultLastUpdate();
        else {
            FriendshipStat stat = new FriendshipStat(detail.periodType);

            // Gain is the value after and loss the value before, so the summary is the net change
            // and growth is relative: 200 before and 250 after gives 250 * 100.0 / 200 - 100 =
            // 25.0.
            valueGain = stat.getValueAfter();
            valueLost = stat.getValueBefore();
            valueSummary = valueGain - valueLost;

            // Keeps growth at 0 when there is no earlier value to divide by.
            if (stat.getValueBefore() > 0) {
                growth = valueGain * 100.0 / valueLost - 100;
                growth = Utils.roundResult(growth, 2);
            }
        }
    }

    private void bindDefault() {
        if (detail.periodType == PeriodTypes.LAST_UPDATE)
            defaultLastUpdate();
        else {
            // The offset argument selects the period: 0 is the current one, -1 the one before.
            valueGain = Twitterizator.db.getCountOperations(Twitterizator.profile, operationGain, detail.periodType, 0, null);
            valueLost = Twitterizator.db.getCountOperations(Twitterizator.profile, operationLost, detail.periodType, 0, null);
            valueSummary = valueGain - valueLost;

            valueGainOld = Twitterizator.db.getCountOperations(Twitterizator.profile, operationGain, detail.periodType, -1, null);
            valueLostOld = Twitterizator.db.getCountOperations(Twitterizator.profile, operationLost, detail.periodType, -1, null);

            // Growth compares net changes: a net of 6 now against 4 before gives 6 * 100.0 / 4 -
            // 100 = 50.0, and against -4 before gives -250.0, so the sign follows the ratio rather
            // than the trend.
            long valueSummaryOld = valueGainOld - valueLostOld;
            // Any non-zero old net, negative included, is used; zero leaves growth at 0.
            if (valueSummaryOld != 0) {
                growth = valueSummary * 100.0 / valueSummaryOld - 100;
                growth = Utils.roundResult(growth, 2);
            }
        }
    }

    //status
    private void bindStatus() {
        if (detail.periodType == PeriodTypes.LAST_UPDATE){
            bindStatusLastUpdate(gainTitleView, gainTitle, Types.RETWEETS);
            bindStatusLastUpdate(lostTitleView, lostTitle, Types.MENTIONS);
        } else {
            bindStatus(gainTitleView, gainTitle, Types.RETWEETS);
            bindStatus(lostTitleView, lostTitle, Types.MENTIONS);
        }
    }

    /**
     * Writes one line with the count and its change against the previous period; it also
     * overwrites the shared growth field, so after bindStatus growth holds the mentions figure.
     */
    private void bindStatus(TextView textView, String title,  Types type){
        long value = TStatus.getCount(Twitterizator.profile, type, detail.periodType, 0);
        long valueOld = TStatus.getCount(Twitterizator.profile, type, detail.periodType, -1);

        // Reset on each call so the retweets result does not carry into the mentions line.
        growth = 0;
        if (valueOld != 0) {
            growth = value * 100.0 / valueOld - 100;
            growth = Utils.roundResult(growth, 2);
        }

        textView.setText(title + " " + value + " (" + growth + "%)");
    }

    private void bindStatusLastUpdate(TextView v, String title, Types type) {
        String result = "";
        // Uses the newest stored update for the type; when there is none, the line shows only the
        // title.
        Updates updates = Updates.getLast(Twitterizator.profile, type, null);
        if (updates != null)
            result = updates.getValueAfter() + " (" + updates.getGrowth() + "%)";
        v.setText(title + " " + result);
    }

    /**
     * Here growth is a plain count difference, not a ratio: 5 new and 2 lost give 3, shown as
     * 3.0%.
     */
    private void defaultLastUpdate() {
        valueGain = Updates.getLastValue(Twitterizator.profile, detail.type, Subtypes.NEW);
        valueLost = Updates.getLastValue(Twitterizator.profile, detail.type, Subtypes.LOST);
        valueSummary = new Updates(Twitterizator.profile, detail.type).getValueAfter();
        growth = valueGain - valueLost;
    }

    public void noData() {
        dataLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    /**
     * Friendship reuses the follower operation types; the retweets/mentions tab sets only titles
     * and keeps whatever operation types an earlier bind left.
     */
    private void getVars() {
        if (detail.tab == Tabs.FOLLOWERS) {
            gainTitle = context.getResources().getString(R.string.new_followers);
            lostTitle = context.getResources().getString(R.string.lost_followers);
            operationGain = TOperation.OperationTypes.NEW_FOLLOWER;
            operationLost = TOperation.OperationTypes.LOST_FOLLOWER;
        } else if (detail.tab == Tabs.FRIENDS){
            gainTitle = context.getResources().getString(R.string.new_friends);
            lostTitle = context.getResources().getString(R.string.lost_friends);
            operationGain = TOperation.OperationTypes.NEW_FRIEND;
            operationLost = TOperation.OperationTypes.LOST_FRIEND;
        } else if (detail.tab == Tabs.FRIENDSHIP){
            gainTitle = context.getResources().getString(R.string.new_friendship);
            lostTitle = context.getResources().getString(R.string.lost_friendship);
            operationGain = TOperation.OperationTypes.NEW_FOLLOWER;
            operationLost = TOperation.OperationTypes.LOST_FOLLOWER;
        } else if (detail.tab == Tabs.RTMENTIONS){
            gainTitle = context.getResources().getString(R.string.retweets);
            lostTitle = context.getResources().getString(R.string.mentions);
        }
        summaryTitle = context.getResources().getString(R.string.summary_title);
    }
}
