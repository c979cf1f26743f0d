/*
 * Base for tutorial page helpers that step through an inner ViewFlipper found in the shared
 * tutorial layout. The constructor stores the layout and context and calls initView before the
 * subclass constructor body runs. An initView override may therefore only use layout and context.
 * Each subclass must call initFlipper in its own constructor before isFirst, isLast or change are
 * used.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.almeren.twitterizator.R;

public abstract class TutorialBase {
    protected Context context;
    protected ViewFlipper flipper;
    protected LinearLayout layout;

    public TutorialBase(LinearLayout layout, Context context) {
        this.layout = layout;
        this.context = context;
        initView();
    }

    protected void initView() {
    }

    /*
     * helpers
     */
    protected void initFlipper(int resId) {
        // Fade animations are set once here, so every inner step fades instead of sliding like the
        // outer pages.
        flipper = (ViewFlipper) layout.findViewById(resId);
        flipper.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in));
        flipper.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_out));
    }

    public boolean isFirst() {
        return flipper.getDisplayedChild() == 0;
    }

    public boolean isLast() {
        return flipper.getDisplayedChild() == flipper.getChildCount() - 1;
    }

    /**
     * Stops at both ends instead of wrapping, because each direction is guarded by isLast or
     * isFirst.
     */
    public void change(boolean next) {
        if (next && !isLast()) flipper.showNext();
        if (!next && !isFirst()) flipper.showPrevious();
    }

    public void bindView() {
    }
}
