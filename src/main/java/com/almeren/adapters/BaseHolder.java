/*
 * Base for list row holders: subclasses build view in initView, fill it in bindView and handle
 * clicks in onClick; every method here is empty except getNewView, which returns view.
 */
package com.almeren.adapters;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class BaseHolder implements View.OnClickListener {
    protected LinearLayout view;
    protected Context context;
    public static final int FLIPPER_ANIMATION_RIGHT = 1;
    public static final int FLIPPER_ANIMATION_LEFT = 2;

    public View getNewView() {
        return view;
    }

    public void initView() {

    }

    public void bindView(Object item) {

    }

    @Override
    public void onClick(View v) {

    }

    public void setFlipperNext(int animationType) {

    }
}
