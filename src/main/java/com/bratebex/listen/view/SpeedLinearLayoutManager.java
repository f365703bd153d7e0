package com.bratebex.listen.view;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose smooth scrolls run at a set speed, given in milliseconds per inch
 * (higher is slower).
 */
public class SpeedLinearLayoutManager extends LinearLayoutManager {

    private static final float DEFAULT_MILLISECONDS_PER_INCH = 50f;

    private final float millisecondsPerInch;

    public SpeedLinearLayoutManager(Context context) {
        this(context, (int) DEFAULT_MILLISECONDS_PER_INCH);
    }

    public SpeedLinearLayoutManager(Context context, int speed) {
        super(context);
        millisecondsPerInch = speed;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
