/*
 * Image view that, on the first measure where its parent has a positive measured width, sets its
 * own layout width and height to that width.
 */
package io.pov.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
	private int wrapperWidth;

	public SquareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Caching the width makes the resize happen once, so later changes to the parent's width
		// are not followed.
		if (wrapperWidth <= 0) {
			final ViewGroup wrapper = (ViewGroup) getParent();

			if (wrapper != null) {
				final int w = wrapper.getMeasuredWidth();

				if (w > 0) {
					wrapperWidth = w;
					ViewGroup.LayoutParams lp = getLayoutParams();
					lp.height = wrapperWidth;
					lp.width = wrapperWidth;

					setLayoutParams(lp);
				}
			}
		}
	}
}
