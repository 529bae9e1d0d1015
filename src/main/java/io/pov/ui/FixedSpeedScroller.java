package io.pov.ui;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that MainActivity puts into its ViewPager: every page flip takes the same time,
 * whatever the distance or the duration the pager asks for.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * Milliseconds of one page flip.
     */
    private static final int DURATION = 400;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
