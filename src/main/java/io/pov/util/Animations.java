package io.pov.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Height animations that open and close a view in place, pushing the views below it.
 */
public class Animations {

    private static final long DURATION = 250;

    /**
     * Shows the view and grows it from 0 to its wrap_content height; the height is back to
     * wrap_content at the end. Off screen it is shown at once: an animation there would never run
     * and leave the view at its start height.
     */
    public static void expand(final View v) {
        View parent = (View) v.getParent();
        if (parent == null || !parent.isShown() || v.getWindowToken() == null) {
            resetHeight(v);
            v.setVisibility(View.VISIBLE);
            return;
        }
        int widthSpec = parent.getWidth() > 0
                ? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        v.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();

        // 1 rather than 0: a zero-height view is skipped in drawing, and then the animation
        // never runs.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : Math.max(1, (int) (targetHeight * interpolatedTime));
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(DURATION);
        v.startAnimation(a);
    }

    /**
     * Shrinks the view to nothing and hides it (GONE, its height reset to wrap_content for the next
     * show), then calls listener.onAnimationEnd. A view that is not on screen is hidden at once,
     * and the listener is still called: an animation on such a view would never end.
     */
    public static void contract(final View v, final Animation.AnimationListener listener) {
        final int initialHeight = v.getMeasuredHeight();

        final Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    hide(v);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(DURATION);

        if (!v.isShown() || initialHeight == 0 || v.getWindowToken() == null) {
            hide(v);
            if (listener != null) {
                listener.onAnimationStart(a);
                listener.onAnimationEnd(a);
            }
            return;
        }

        a.setAnimationListener(listener);
        v.startAnimation(a);
    }

    private static void hide(View v) {
        v.setVisibility(View.GONE);
        resetHeight(v);
    }

    private static void resetHeight(View v) {
        if (v.getLayoutParams() != null) {
            v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.requestLayout();
        }
    }
}
