/*
 * Settings-page tutorial helper that steps through ts_flipper; its constructor takes context
 * before layout, the reverse of TutorialBase.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.widget.LinearLayout;

import com.almeren.twitterizator.R;

public class TutorialSettings extends TutorialBase {

    public TutorialSettings(Context context, LinearLayout layout) {
        super(layout, context);
        initFlipper(R.id.ts_flipper);
    }

    /**
     * Empty override, since this page binds no views.
     */
    @Override
    protected void initView() {
    }
}
