/*
 * Overlay view that walks the user through tutorial pages held in an outer ViewFlipper. Children
 * 0, 1 and 2 each have an inner flipper of sub-pages, driven by TutorialFP, TutorialList and
 * TutorialSettings. Next and Back first step inside the current page's inner flipper and move the
 * outer flipper only when that inner one is at its end. The helpers for pages 1 and 2 are created
 * lazily in onChange the first time their page is shown. Close hides the layout and notifies the
 * hosting FrontPageActivity.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.almeren.twitterizator.FrontPageActivity;
import com.almeren.twitterizator.R;

public class Tutorial extends FrameLayout implements View.OnClickListener {
    private LinearLayout layout;
    private ViewFlipper flipper;
    private TextView buttonNext;
    private TextView buttonBack;
    private TextView buttonClose;
    private TutorialFP tFP;
    private TutorialList tList;
    private TutorialSettings tSettings;
    /**
     * True when the inflated layout contains f_flipper; tFP is created only in that case.
     */
    private boolean hasFrontpageFlipper;
    /**
     * Refreshed from the flipper's child count on every click before it is used.
     */
    private int numItems = 0;

    public Tutorial(Context context) {
        super(context);
        hasFrontpageFlipper = false;
        init();
    }

    protected void init() {
        layout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.tutorial, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(layout, params);

        hasFrontpageFlipper = layout.findViewById(R.id.f_flipper) != null;
        flipper = (ViewFlipper) layout.findViewById(R.id.flipper);
        buttonNext = (TextView) layout.findViewById(R.id.next);
        buttonBack = (TextView) layout.findViewById(R.id.back);
        buttonClose = (TextView) layout.findViewById(R.id.close);
        buttonNext.setOnClickListener(this);
        buttonBack.setOnClickListener(this);
        buttonClose.setOnClickListener(this);

        // The tutorial starts on its first page, where there is nothing to go back to.
        buttonBack.setVisibility(View.GONE);

        if (hasFrontpageFlipper) tFP = new TutorialFP(layout, getContext());
    }

    @Override
    public void onClick(View v) {
        // Stays true only when the outer flipper was asked to move or close was pressed, so
        // onChange runs only for page-level moves.
        boolean change = true;

        numItems = flipper.getChildCount();

        switch (v.getId()) {
            case R.id.next:
                // Example: on page 0 with tFP on sub-page 1 of 3, Next shows sub-page 2 and the
                // outer flipper stays on page 0.
                if (hasFrontpageFlipper && isTutorialFrontPage() && tFP != null && !tFP.isLast()) {
                    change = false;
                    tFP.change(true);
                } else if (isTutorialList() && tList != null && !tList.isLast()) {
                    change = false;
                    tList.change(true);
                } else if (isTutorialSettings() && tSettings != null && !tSettings.isLast()) {
                    change = false;
                    tSettings.change(true);
                } else {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.post_push_left_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.post_push_left_out));

                    // The bounds check keeps Next from wrapping from the last page back to the
                    // first, which ViewFlipper.showNext would otherwise do.
                    if (flipper.getDisplayedChild() < numItems - 1) flipper.showNext();
                }
                break;
            case R.id.back:
                if (hasFrontpageFlipper && isTutorialFrontPage() && tFP != null && !tFP.isFirst()) {
                    change = false;
                    tFP.change(false);
                } else if (isTutorialList() && tList != null && !tList.isFirst()) {
                    change = false;
                    tList.change(false);
                } else if (isTutorialSettings() && tSettings != null && !tSettings.isFirst()) {
                    change = false;
                    tSettings.change(false);
                } else {
                    flipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.post_push_right_in));
                    flipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.post_push_right_out));

                    // The same check on the left end keeps showPrevious from wrapping to the last
                    // page.
                    if (flipper.getDisplayedChild() > 0) flipper.showPrevious();
                }
                break;
            case R.id.close:
                layout.setVisibility(View.GONE);
                ((FrontPageActivity) getContext()).onCloseTutorial();
                break;
        }

        // Runs after the move so onChange sees the newly displayed child.
        if (change) onChange();
        // Button visibility is recomputed from the new position. Next hides only on the last
        // settings sub-page; Back hides only on the first front-page sub-page.
        buttonNext.setVisibility(isLast() ? View.GONE : View.VISIBLE);
        buttonBack.setVisibility(isFirst() ? View.GONE : View.VISIBLE);
    }

    /**
     * Pages 1 and 2 get an opaque black background and create their helper on first visit. Other
     * pages get semi-transparent black so the screen behind shows through.
     */
    public void onChange() {
        if (isTutorialList()) {
            layout.setBackgroundColor(0xff000000);
            if (tList == null) {
                tList = new TutorialList(layout, getContext());
                // Fills the list page's sample card. This happens only once, because tList is then
                // non-null.
                tList.bindView();
            }
        } else if (isTutorialSettings()) {
            layout.setBackgroundColor(0xff000000);
            if (tSettings == null) tSettings = new TutorialSettings(getContext(), layout);

        } else {
            layout.setBackgroundColor(Color.parseColor("#bb000000"));
        }
    }

    private boolean isTutorialFrontPage() {
        return flipper.getDisplayedChild() == 0;
    }

    private boolean isTutorialList() {
        return flipper.getDisplayedChild() == 1;
    }

    private boolean isTutorialSettings() {
        return flipper.getDisplayedChild() == 2;
    }

    /**
     * Only the settings page can count as last, and only after its helper exists and shows its
     * final sub-page. This relies on settings being the final outer page.
     */
    private boolean isLast() {
        return isTutorialSettings() ? (tSettings != null ? tSettings.isLast() : false) : false;
    }

    private boolean isFirst() {
        // On page 0 with no front-page helper there are no sub-pages, so the page counts as first.
        return flipper.getDisplayedChild() != 0 ? false : (tFP == null || tFP.isFirst());
    }
}
