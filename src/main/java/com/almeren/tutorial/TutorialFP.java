/*
 * Front-page tutorial helper whose inner steps are the children of f_flipper, using TutorialBase's
 * fade stepping.
 */
package com.almeren.tutorial;

import android.content.Context;
import android.widget.LinearLayout;

import com.almeren.twitterizator.R;

public class TutorialFP extends TutorialBase {

    public TutorialFP(LinearLayout layout, Context context) {
        super(layout, context);
        initFlipper(R.id.f_flipper);
    }

}
